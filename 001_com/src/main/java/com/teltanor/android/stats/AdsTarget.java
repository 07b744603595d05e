package com.teltanor.android.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * What each statistics event carries about the app, the device, where it is and a fingerprint,
 * read from the device, plus the targets a game adds per appId (such as its channel).
 */
public class AdsTarget {
	private static AdsTarget sInstance;
	private final Context mContext;
	private final Map<String, Map<String, Object>> mTargets = new HashMap<String, Map<String, Object>>();

	private AdsTarget(Context context) {
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	/**
	 * The first call needs a Context; later calls may pass null.
	 */
	public static synchronized AdsTarget getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AdsTarget(context);
		}
		return sInstance;
	}

	public synchronized void addTarget(String appId, String key, Object value) {
		Map<String, Object> targets = mTargets.get(appId);
		if (targets == null) {
			targets = new HashMap<String, Object>();
			mTargets.put(appId, targets);
		}
		targets.put(key, value);
	}

	/**
	 * The targets added for appId; empty, never null.
	 */
	public synchronized Map<String, Object> getTargetInfo(String appId) {
		Map<String, Object> targets = mTargets.get(appId);
		return targets == null ? new HashMap<String, Object>() : new HashMap<String, Object>(targets);
	}

	public Map<String, Object> getAppInfo() {
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("package", mContext.getPackageName());
		try {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo info = pm.getPackageInfo(mContext.getPackageName(), 0);
			app.put("versionName", info.versionName);
			app.put("versionCode", info.versionCode);
			app.put("appName", String.valueOf(info.applicationInfo.loadLabel(pm)));
		} catch (Exception e) {
			// the package is always there for the app itself
		}
		return app;
	}

	public Map<String, Object> getDeviceInfo() {
		Map<String, Object> device = new HashMap<String, Object>();
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		device.put("brand", Build.BRAND);
		device.put("model", Build.MODEL);
		device.put("os", "android");
		device.put("osVersion", Build.VERSION.RELEASE);
		device.put("sdkInt", Build.VERSION.SDK_INT);
		device.put("screenWidth", dm.widthPixels);
		device.put("screenHeight", dm.heightPixels);
		device.put("density", dm.density);
		return device;
	}

	public Map<String, Object> getLocalInfo() {
		Map<String, Object> local = new HashMap<String, Object>();
		Locale locale = Locale.getDefault();
		local.put("language", locale.getLanguage());
		local.put("country", locale.getCountry());
		local.put("timezone", TimeZone.getDefault().getID());
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			local.put("simOperator", tm.getSimOperator());
			local.put("simCountry", tm.getSimCountryIso());
			local.put("networkOperator", tm.getNetworkOperator());
		}
		return local;
	}

	/**
	 * Identifies the device without sending its raw ids: an MD5 of its Android id, brand and model.
	 */
	public Map<String, Object> getFingerprintInfo() {
		Map<String, Object> fingerprint = new HashMap<String, Object>();
		String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		fingerprint.put("androidId", androidId);
		fingerprint.put("buildFingerprint", Build.FINGERPRINT);
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(androidId + "|" + Build.BRAND + "|" + Build.MODEL).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			fingerprint.put("deviceHash", hex.toString());
		} catch (Exception e) {
			// MD5 is always there
		}
		return fingerprint;
	}
}
