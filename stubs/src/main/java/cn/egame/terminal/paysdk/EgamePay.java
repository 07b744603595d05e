/*
 * STAND-IN for the China Telecom egame billing SDK, which cannot be had here. It takes the calls
 * the project makes and always answers unpaid: pay reports payFailed, on the main thread.
 */
package cn.egame.terminal.paysdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EgamePay {
	/** What the stand-in reports as the error code of an unpaid payment. */
	public static final int NOT_PAID = -1;

	public static void init(Context context) {
		Log.d("EgamePay", "init " + context);
	}

	public static void pay(Context context, final Map<String, String> params, final EgamePayListener listener) {
		final Map<String, String> answer = new HashMap<String, String>(params);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.payFailed(answer, NOT_PAID);
			}
		});
	}
}
