package com.welviza.ccplaysdkv2;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the panel's last no-data status ("3" when both red dots were cleared, else "2") in the
 * preferences file "ccplay_sdk", where the game reads it with getNoData.
 */
public class NoDataManager {
    private static final String PREFS = "ccplay_sdk";
    private static final String KEY_NO_DATA = "no_data";
    private static NoDataManager sInstance;
    private final SharedPreferences mPreferences;

    private NoDataManager(Context context) {
        mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized NoDataManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NoDataManager(context);
        }
        return sInstance;
    }

    public void setNoData(String status) {
        mPreferences.edit().putString(KEY_NO_DATA, status).commit();
    }

    public String getNoData() {
        return mPreferences.getString(KEY_NO_DATA, null);
    }
}
