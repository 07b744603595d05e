/*
 * Carries the game's identity fields and an SDK type across process boundaries as a Parcelable.
 * writeToParcel and the private Parcel constructor must handle the same fields in the same order:
 * six strings, then one int. CREATOR rebuilds instances through that constructor.
 */
package com.valriza;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The game's identity as the SDK and ValriZaService share it over AIDL.
 */
public class IAppInfo implements Parcelable {
	private String appId;
	private String appName;
	private String appChannel;
	private String appVersion;
	private String packageName;
	private String province;
	/**
	 * Starts at 0x100, the value ValriZaApi.getPaymentSdkType treats as no type and replaces with
	 * the SIM-based default.
	 */
	private int sdkType = 0x100;

	public IAppInfo() {
	}

	/**
	 * The read order must match writeToParcel exactly. A field added in only one of the two, or at
	 * a different position, makes every later value come from the wrong slot.
	 */
	private IAppInfo(Parcel in) {
		appId = in.readString();
		appName = in.readString();
		appChannel = in.readString();
		appVersion = in.readString();
		packageName = in.readString();
		province = in.readString();
		sdkType = in.readInt();
	}

	public String getAppId() { return appId; }
	public void setAppId(String appId) { this.appId = appId; }
	public String getAppName() { return appName; }
	public void setAppName(String appName) { this.appName = appName; }
	public String getAppChannel() { return appChannel; }
	public void setAppChannel(String appChannel) { this.appChannel = appChannel; }
	public String getAppVersion() { return appVersion; }
	public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
	public String getPackage() { return packageName; }
	public void setPackage(String packageName) { this.packageName = packageName; }
	public String getProvince() { return province; }
	public void setProvince(String province) { this.province = province; }
	public int getSdkType() { return sdkType; }
	public void setSdkType(int sdkType) { this.sdkType = sdkType; }

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are set.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(appId);
		out.writeString(appName);
		out.writeString(appChannel);
		out.writeString(appVersion);
		out.writeString(packageName);
		out.writeString(province);
		out.writeInt(sdkType);
	}

	public static final Parcelable.Creator<IAppInfo> CREATOR = new Parcelable.Creator<IAppInfo>() {
		public IAppInfo createFromParcel(Parcel in) {
			return new IAppInfo(in);
		}

		public IAppInfo[] newArray(int size) {
			return new IAppInfo[size];
		}
	};

	@Override
	public String toString() {
		return "IAppInfo{" + appId + ", " + packageName + ", " + appChannel + ", " + appVersion
				+ ", " + province + ", " + sdkType + "}";
	}
}
