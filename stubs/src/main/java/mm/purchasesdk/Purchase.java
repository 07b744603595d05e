/*
 * STAND-IN for the China Mobile MM purchase SDK, which cannot be had here. init succeeds when it
 * is given an app id and key; an order always ends unpaid (NOT_PAID). Results come on the main
 * thread, as the SDK's do.
 */
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Purchase {
	public static final int INIT_OK = 100;
	public static final int INIT_NO_APP_INFO = 110;
	public static final int NOT_PAID = 402;
	private static Purchase sInstance;

	private String mAppId;
	private String mAppKey;

	public static synchronized Purchase getInstance() {
		if (sInstance == null) {
			sInstance = new Purchase();
		}
		return sInstance;
	}

	public static String getReason(int code) {
		switch (code) {
		case INIT_OK:
			return "初始化成功";
		case INIT_NO_APP_INFO:
			return "初始化失败：缺少应用信息";
		case NOT_PAID:
			return "订购失败：未付费";
		default:
			return "错误码：" + code;
		}
	}

	public void setAppInfo(String appId, String appKey) {
		mAppId = appId;
		mAppKey = appKey;
	}

	public void init(Context context, final OnPurchaseListener listener) {
		final int code = (mAppId == null || mAppId.isEmpty() || mAppKey == null || mAppKey.isEmpty())
				? INIT_NO_APP_INFO : INIT_OK;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onInitFinish(code);
			}
		});
	}

	public String order(Context context, String payCode, final OnPurchaseListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onBillingFinish(NOT_PAID, null);
			}
		});
		return null;
	}
}
