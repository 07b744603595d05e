/*
 * Reads the device's Android id from secure settings through the Context given at construction.
 */
package com.valriza;

import android.content.Context;
import android.provider.Settings;

public class AndroidID {
	private final Context mContext;

	public AndroidID(Context context) {
		mContext = context;
	}

	public String getAndroidID() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
