/*
 * Announcement page; its static handler passes tab selections to the instance whose view is live.
 */
package com.welviza.ccplaysdkv2.fragment;

import android.os.Handler;

/**
 * The panel's "Announcement" page.
 */
public class CcpNoticeFragment extends CcpTabFragment {
    public static final Handler handler = newHandler(CcpNoticeFragment.class);

    @Override
    protected String getTitle() {
        return "Announcement";
    }
}
