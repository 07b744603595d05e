/*
 * Customer service page; its static handler passes tab selections to the instance whose view is
 * live.
 */
package com.welviza.ccplaysdkv2.fragment;

import android.os.Handler;

/**
 * The panel's "Customer service" page.
 */
public class CcpCustomerServiceFragment extends CcpTabFragment {
    public static final Handler handler = newHandler(CcpCustomerServiceFragment.class);

    @Override
    protected String getTitle() {
        return "Customer service";
    }
}
