/*
 * Builds one plain text row per entry of mPromotedApps in a vertical layout. setMessageHandler
 * must be called before the activity is created, or the empty-list message is never sent.
 */
package com.welviza.ccplaysdkv2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welviza.ccplaysdkv2.CCPActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The cross-promotion strip: one row per app to promote. With nothing to promote it asks the
 * activity (MSG_PROMOTION on the handler it was given) to hide it.
 */
public class CcpAppFragment extends Fragment {
    private Handler mMessageHandler;
    private final List<String> mPromotedApps = new ArrayList<String>();

    public void setMessageHandler(Handler handler) {
        mMessageHandler = handler;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Rows reflect the list as it is when the view is created.
        LinearLayout list = new LinearLayout(getActivity());
        list.setOrientation(LinearLayout.VERTICAL);
        for (String app : mPromotedApps) {
            TextView row = new TextView(getActivity());
            row.setText(app);
            list.addView(row);
        }
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so an empty strip is built first and then hidden by the
        // activity; without a handler it stays visible.
        if (mPromotedApps.isEmpty() && mMessageHandler != null) {
            mMessageHandler.sendEmptyMessage(CCPActivity.MSG_PROMOTION);
        }
    }
}
