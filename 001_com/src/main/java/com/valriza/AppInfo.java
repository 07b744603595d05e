/*
 * Collects app identity for callers. The package name comes from the CocosInterface Activity, the
 * SDK version comes from Config, and the app ID, name, version and channel come from the item
 * mapper.
 */
package com.valriza;

import android.content.Context;

import com.valriza.framework.CocosInterface;

public class AppInfo {
	private final Context mContext;
    /**商品信息xml配置文件*/
	private final ItemMapping mMapper;

	public AppInfo(CocosInterface ci) {
		mContext = ci.getActivity();
		mMapper = ci.getItemMapper();
	}

	public String getSDKVer() {
		return Config.SDK_VERSION;
	}

	public String getAppID() {
		return mMapper.getAppID();
	}

	public String getPackgeName() {
		return mContext.getPackageName();
	}

	public String getAppName() {
		return mMapper.getAppName();
	}

	public String getAppVer() {
		return mMapper.getAppVer();
	}

	public String getAppChannel() {
		return mMapper.getChannelID();
	}
}
