package com.teltanor.android.stats;

import android.content.Context;

import java.util.HashMap;

/**
 * Static entry point. It keeps the appId from the last init call and forwards every call to
 * AdsStatisticsManager with that appId.
 */
public class TeltaNor {

	public enum ReportPolicy {
		REALTIME, // 实时上传
		BATCH // 批量上传
	}

	protected static final String LOG_TAG = "TeltaNor_"
			+ TeltaNor.class.getSimpleName();

	private static String appId = null;

	public static boolean DEBUG = false;

	/**
	 * 内置事件－登录
	 */
	public static String CKBuiltInEventIDLogin = "ads_login";

	/**
	 * 内置事件－注册
	 */
	public static String CKBuiltInEventIDRegister = "ads_register";

	/**
	 * 内置事件－新手引导
	 */
	public static String CKBuiltInEventIDGuide = "ads_guide";

	/**
	 * 内置事件－付费
	 */
	public static String CKBuiltInEventIDPay = "ads_pay";

	/**
	 * 内置事件－自定义事件
	 */
	public static String CKBuiltInEventIDCustom = "ads_custom";

	/**
	 * { 初始化接口 }
	 * 
	 * @param ctx
	 * @param appId
	 */
	public static void initWithAppId(Context ctx, String appId) {
		initWithAppId(ctx, appId, null, null, false);
	}

	/**
	 * 初始化接口
	 * 
	 * @param ctx
	 * @param appId
	 * @param policy
	 */
	public static void initWithAppId(Context ctx, String appId,
			ReportPolicy policy) {
		initWithAppId(ctx, appId, policy, null, false);
	}

	/**
	 * 初始化接口
	 * 
	 * @param ctx
	 * @param appId
	 * @param policy
	 * @param close
	 */
	public static void initWithAppId(Context ctx, String appId,
			ReportPolicy policy, boolean close) {
		initWithAppId(ctx, appId, policy, null, close);
	}

	/**
	 * { 初始化接口 }
	 * 
	 * @param ctx
	 * @param appId
	 * @param policy
	 * @param channel
	 * @param close
	 */
	public static void initWithAppId(Context ctx, String appId,
			ReportPolicy policy, String channel, boolean close) {
		// appId is stored before start, so the null checks in onResume, onPause, onViewBegin and
		// onViewEnd pass only for calls made after init. Until then those calls do nothing.
		TeltaNor.appId = appId;
		AdsTarget target = AdsTarget.getInstance(ctx);

		// start also sets the Context that every later AdsStatisticsManager call uses.
		AdsStatisticsManager.start(appId, ctx, close);

		// The policy is applied after start, so the ads_start event goes out under the policy
		// already in force, which is realtime on the first init. A null policy leaves the current
		// setting unchanged.
		if (policy != null) {
			AdsStatisticsManager.setReportPolicy(policy.name());
		}

		// The ads_start body was built before this channel is added here.
		if (channel != null) {
			target.addTarget(TeltaNor.appId, "channel", channel);
		}

	}

	/**
	 * { resume接口 }
	 */
	public static void onResume(Context ctx) {
		if (appId != null) {
			AdsStatisticsManager.onResume(appId, ctx);
		}

	}

	/**
	 * { pause接口 }
	 */
	public static void onPause(Context ctx) {
		if (appId != null) {
			AdsStatisticsManager.onPause(appId, ctx);
		}

	}

	/**
	 * { 页面打开接口 }
	 */
	public static void onViewBegin(String viewName) {
		if (appId != null) {
			AdsStatisticsManager.onViewBegin(appId, viewName);
		}

	}

	/**
	 * { 页面结束接口 }
	 */
	public static void onViewEnd(String viewName) {
		if (appId != null) {
			AdsStatisticsManager.onViewEnd(appId, viewName);
		}

	}

	/**
	 * { 自定义事件 }
	 * 
	 * @param ctx
	 * @param eventId
	 */
	public static void onEvent(Context ctx, String eventId) {
		AdsStatisticsManager.onEvent(appId, ctx, eventId);
	}

	/**
	 * { 自定义事件 }
	 * 
	 * @param ctx
	 * @param eventId
	 * @param label
	 */
	public static void onEvent(Context ctx, String eventId, String label) {
		AdsStatisticsManager.onEvent(appId, ctx, eventId, label);
	}

	/**
	 * { 自定义事件 }
	 * 
	 * @param ctx
	 * @param eventId
	 * @param properties
	 */
	public static void onEvent(Context ctx, String eventId,
			HashMap<String, String> properties) {
		AdsStatisticsManager.onEvent(appId, ctx, eventId, properties);
	}

	/**
	 * { 自定义事件 }
	 * 
	 * @param ctx
	 * @param eventId
	 * @param label
	 * @param properties
	 */
	public static void onEvent(Context ctx, String eventId, String label,
			HashMap<String, String> properties) {
		AdsStatisticsManager.onEvent(appId, ctx, eventId, label, properties);
	}

	public static void onDestroy() {
	}
}
