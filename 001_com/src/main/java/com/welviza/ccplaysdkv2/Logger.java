/*
 * Writes info-level lines to the Android log under one fixed tag.
 */
package com.welviza.ccplaysdkv2;

import android.util.Log;

public class Logger {
    private static final String TAG = "CCPlay";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
