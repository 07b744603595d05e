/*
 * Reports device facts, mostly as strings: screen size from display metrics, a root check based on
 * su binaries, IMEI through TelephonyInfo, the ID from AndroidID, the Wi-Fi MAC, the OS release
 * and the device name.
 */
package com.valriza;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.File;

public class DeviceInfo {
    private final Context mContext;
    private final TelephonyInfo mTelephonyInfo;

    public DeviceInfo(Context ctx) {
        mContext = ctx;
        mTelephonyInfo = new TelephonyInfo(ctx);
    }

    /**
     * Pixel width as reported by the Activity's current resource display metrics.
     */
    public static int getScreenW(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    public static int getScreenH(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }

    /**
     * Gives "true" if su exists at either of the two system paths, otherwise "false". An error
     * during the check is logged and also gives "false".
     */
    public String getRootStatus() {
        boolean isRooted = false;
        try {
            isRooted = (new File("/system/bin/su").exists() || new File("/system/xbin/su").exists());
        } catch (Exception ex) {
            LogTag.error("getRootStatus error: ", ex);
        }
        return String.valueOf(isRooted);
    }

    /**
     * Returns null rather than an empty string when TelephonyInfo reports the SIM is not ready.
     */
    public String getImei() {
        String ritem = "";
        if (mTelephonyInfo.isSimReady()) {
            ritem = mTelephonyInfo.getImei();
        } else {
            ritem = null;
        }
        return ritem;
    }

    public String getAndroidID() {
        return (new AndroidID(mContext)).getAndroidID();
    }

    /**
     * Colons are removed, so six colon-separated pairs become twelve characters. A null or empty
     * address is returned unchanged. "0" is returned only when there is no WifiManager or no
     * connection info.
     */
    public String getMac() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                String macAddr = wifiInfo.getMacAddress();
                if (!TextUtils.isEmpty(macAddr)) {
                    macAddr = macAddr.replace(":", "");
                }
                return macAddr;
            }
        }
        return "0"; // warning: it is not a null string
    }

    public String getOSVer() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }
}
