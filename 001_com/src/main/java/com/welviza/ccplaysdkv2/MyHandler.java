/*
 * Holds the activity only weakly, so a queued message never keeps a destroyed activity alive, and
 * sets m_jctg_hidden before hiding the fragment.
 */
package com.welviza.ccplaysdkv2;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * CCPActivity's handler: MSG_PROMOTION from the cross-promotion fragment hides that fragment.
 */
class MyHandler extends Handler {
    private final WeakReference<CCPActivity> mActivity;

    MyHandler(CCPActivity activity) {
        mActivity = new WeakReference<CCPActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        CCPActivity activity = mActivity.get();
        // Messages that arrive after the activity is collected or while it is finishing are
        // dropped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (msg.what == CCPActivity.MSG_PROMOTION && activity.f_jctg != null) {
            activity.m_jctg_hidden = true;
            activity.fm.beginTransaction().hide(activity.f_jctg).commit();
        }
    }
}
