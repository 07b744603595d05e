package com.valriza.sdk;

import com.valriza.Config;
import com.valriza.framework.CocosArgs;
import com.valriza.framework.CocosPlugin;

import mm.purchasesdk.Purchase;

/**
 * Plugin for the MM purchase SDK. init_sdk hands the app id and key of its config block in
 * ItemMapper.xml to Purchase; do_payment orders the item's paycode. Results come back through
 * IAPListener.
 */
public class MmSdk extends CocosPlugin {
	public static final String MM_APP_ID = "appId";
	public static final String MM_APP_KEY = "appKey";
	public static final String MM_PAYCODE = "paycode";

	private boolean inited;

	public void setInited(boolean inited) {
		this.inited = inited;
	}

	public boolean isInited() {
		return inited;
	}

	@Override
	public boolean execute(String action, CocosArgs args, Object cb) throws Exception {
		boolean ret = false;
		if (null != args) {
			if (action.equals(Config.ACTION_INIT_SDK)) {
				String type = String.valueOf(getPluginType());
				Purchase purchase = Purchase.getInstance();
				purchase.setAppInfo(getSdkConfigParam(type, MM_APP_ID), getSdkConfigParam(type, MM_APP_KEY));
				purchase.init(context, new IAPListener(this));
				ret = true;
			} else if (action.equals(Config.ACTION_DO_PAYMENT)) {
				Purchase.getInstance().order(context, getSdkParam(MM_PAYCODE), new IAPListener(this));
				ret = true;
			}
		}
		return ret;
	}
}
