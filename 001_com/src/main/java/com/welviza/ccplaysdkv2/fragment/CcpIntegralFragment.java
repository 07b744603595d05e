/*
 * Points page; its static handler passes tab selections to the instance whose view is live.
 */
package com.welviza.ccplaysdkv2.fragment;

import android.os.Handler;

/**
 * The panel's "Points" page.
 */
public class CcpIntegralFragment extends CcpTabFragment {
    public static final Handler handler = newHandler(CcpIntegralFragment.class);

    @Override
    protected String getTitle() {
        return "Points";
    }
}
