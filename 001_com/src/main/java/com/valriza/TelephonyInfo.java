package com.valriza;

import android.content.Context;
import android.os.Handler;
import android.telephony.CellLocation;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SIM and phone state the SDK reads. Reads the device may refuse (no permission) give null.
 * TelephonyUtility feeds it service-state changes; registered handlers get their message when
 * the SIM comes into service.
 */
public class TelephonyInfo {
	private final TelephonyManager mManager;
	private ServiceState mServiceState;
	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

	public TelephonyInfo(Context context) {
		mManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	public boolean isSimReady() {
		return mManager != null && mManager.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public int getPhoneType() {
		return mManager.getPhoneType();
	}

	public String getSimOperator() {
		return mManager.getSimOperator();
	}

	public String getIccId() {
		try {
			return mManager.getSimSerialNumber();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getImsi() {
		try {
			return mManager.getSubscriberId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getImei() {
		try {
			return mManager.getDeviceId();
		} catch (SecurityException e) {
			return null;
		}
	}

	public String getCountryCode() {
		return mManager.getSimCountryIso();
	}

	public boolean getRoam() {
		return mManager.isNetworkRoaming();
	}

	public CellLocation getCellLocation() {
		try {
			return mManager.getCellLocation();
		} catch (SecurityException e) {
			return null;
		}
	}

	/**
	 * The SIM is ready and the phone is registered on a network: the last state TelephonyUtility
	 * saw, else the one the device reports now.
	 */
	public boolean isSimInService() {
		if (!isSimReady()) {
			return false;
		}
		ServiceState state = mServiceState;
		if (state == null) {
			try {
				state = mManager.getServiceState();
			} catch (SecurityException e) {
				state = null;
			}
		}
		return state != null && state.getState() == ServiceState.STATE_IN_SERVICE;
	}

	void onServiceStateChanged(ServiceState state) {
		boolean wasInService = isSimInService();
		mServiceState = state;
		if (!wasInService && isSimInService()) {
			synchronized (mHandlers) {
				for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
					entry.getKey().sendEmptyMessage(entry.getValue());
				}
			}
		}
	}

	public void registerHandler(Handler handler, int what) {
		synchronized (mHandlers) {
			mHandlers.put(handler, what);
		}
	}

	public void unregisterHandler(Handler handler) {
		synchronized (mHandlers) {
			mHandlers.remove(handler);
		}
	}
}
