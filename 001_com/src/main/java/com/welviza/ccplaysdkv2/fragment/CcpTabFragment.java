package com.welviza.ccplaysdkv2.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welviza.ccplaysdkv2.SdkConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * A page of the CC Play panel: shows its title, and counts the times its tab was selected
 * (MSG_TAB_SELECTED on the page's static handler), each time showing its page again from the top.
 */
public abstract class CcpTabFragment extends Fragment {
    private TextView mContent;
    private int mSelectedCount;

    protected abstract String getTitle();

    /** The handler that forwards MSG_TAB_SELECTED to the page currently showing. */
    static Handler newHandler(final Class<? extends CcpTabFragment> page) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                CcpTabFragment fragment = CURRENT.get(page);
                if (msg.what == SdkConfig.MSG_TAB_SELECTED && fragment != null) {
                    fragment.onTabSelected();
                }
            }
        };
    }

    private static final Map<Class<?>, CcpTabFragment> CURRENT = new HashMap<Class<?>, CcpTabFragment>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CURRENT.put(getClass(), this);
        mContent = new TextView(getActivity());
        mContent.setGravity(Gravity.CENTER);
        mContent.setText(getTitle());
        return mContent;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (CURRENT.get(getClass()) == this) {
            CURRENT.remove(getClass());
        }
    }

    void onTabSelected() {
        mSelectedCount++;
        if (mContent != null) {
            mContent.scrollTo(0, 0);
        }
    }

    public int getSelectedCount() {
        return mSelectedCount;
    }
}
