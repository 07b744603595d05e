/*
 * Strategy page; its static handler passes tab selections to the instance whose view is live.
 */
package com.welviza.ccplaysdkv2.fragment;

import android.os.Handler;

/**
 * The panel's "Strategy" page.
 */
public class CcpStrategyFragment extends CcpTabFragment {
    public static final Handler handler = newHandler(CcpStrategyFragment.class);

    @Override
    protected String getTitle() {
        return "Strategy";
    }
}
