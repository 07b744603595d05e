/*
 * Wraps android.util.Log at verbose through error levels. It adds one error overload that logs a
 * Throwable with its stack trace.
 */
package com.valriza;

import android.util.Log;

/**
 * The SDK's log: every message goes to android.util.Log under one tag. Messages with arguments
 * are formatted with String.format.
 */
public class LogTag {
	public static final String TAG = "ValriZa";

	/**
	 * A null fmt logs as "null". With no arguments fmt is passed through unformatted, so a stray %
	 * in a plain message does not throw. A format that fails, such as "%d" given a String, logs
	 * the raw fmt.
	 */
	private static String format(String fmt, Object... args) {
		if (fmt == null || args == null || args.length == 0) {
			return String.valueOf(fmt);
		}
		try {
			return String.format(fmt, args);
		} catch (Exception e) {
			return fmt;
		}
	}

	public static void verbose(String fmt, Object... args) {
		Log.v(TAG, format(fmt, args));
	}

	public static void debug(String fmt, Object... args) {
		Log.d(TAG, format(fmt, args));
	}

	public static void info(String fmt, Object... args) {
		Log.i(TAG, format(fmt, args));
	}

	public static void warn(String fmt, Object... args) {
		Log.w(TAG, format(fmt, args));
	}

	public static void error(String fmt, Object... args) {
		Log.e(TAG, format(fmt, args));
	}

	public static void error(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
