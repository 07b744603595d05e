/*
 * Gift bag page; its static handler passes tab selections to the instance whose view is live.
 */
package com.welviza.ccplaysdkv2.fragment;

import android.os.Handler;

/**
 * The panel's "Gift bag" page.
 */
public class CcpGiftbagFragment extends CcpTabFragment {
    public static final Handler handler = newHandler(CcpGiftbagFragment.class);

    @Override
    protected String getTitle() {
        return "Gift bag";
    }
}
