/*
 * Registers one broadcast receiver for connectivity changes and fans each change out to registered
 * Handlers, each as an empty message carrying that handler's own what code. Listening and the
 * handler map are independent: handlers may be added before or after startListening, and they get
 * nothing while not listening.
 */
package com.valriza;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends each registered handler its message whenever the device's connectivity changes.
 */
public class NetworkConnectivityChangeListener {
	private Context mContext;
	private boolean mListening;
	/**
	 * Keyed by Handler, so registering the same handler again replaces its what code rather than
	 * adding a second message.
	 */
	private final Map<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
				return;
			}
			synchronized (mHandlers) {
				for (Map.Entry<Handler, Integer> entry : mHandlers.entrySet()) {
					entry.getKey().sendEmptyMessage(entry.getValue());
				}
			}
		}
	};

	/**
	 * Repeated calls are ignored until stopListening. The kept Context is the one later
	 * unregistered from, so stopListening must run before that Context goes away.
	 */
	public synchronized void startListening(Context context) {
		if (!mListening) {
			mContext = context;
			context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			mListening = true;
		}
	}

	public synchronized void stopListening() {
		if (mListening) {
			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mListening = false;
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
