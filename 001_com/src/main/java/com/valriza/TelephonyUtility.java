/*
 * Between registerListener and unregisterListener, each service-state callback goes to the owned
 * TelephonyInfo. That TelephonyInfo keeps the latest state and notifies its handlers when service
 * begins.
 */
package com.valriza;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

/**
 * Listens to the phone's service state and feeds it to its one TelephonyInfo.
 */
public class TelephonyUtility {
	private final TelephonyManager mManager;
	private final TelephonyInfo mTelephonyInfo;
	private final PhoneStateListener mListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			mTelephonyInfo.onServiceStateChanged(serviceState);
		}
	};

	public TelephonyUtility(Context context) {
		mManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyInfo = new TelephonyInfo(context);
	}

	public void registerListener() {
		mManager.listen(mListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	public void unregisterListener() {
		// LISTEN_NONE must be passed with this same listener object to stop its callbacks; a new
		// listener would not detach this one.
		mManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
	}

	public TelephonyInfo getTelephonyInfo() {
		return mTelephonyInfo;
	}
}
