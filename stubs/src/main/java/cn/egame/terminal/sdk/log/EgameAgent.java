/*
 * STAND-IN for the egame SDK's statistics agent, which cannot be had here: it only logs the
 * lifecycle calls it is given.
 */
package cn.egame.terminal.sdk.log;

import android.content.Context;
import android.util.Log;

public class EgameAgent {
	public static void onResume(Context context) {
		Log.d("EgameAgent", "onResume " + context);
	}

	public static void onPause(Context context) {
		Log.d("EgameAgent", "onPause " + context);
	}
}
