/*
 * Each constructor turns its payload into a string message and keeps the status as the enum's
 * ordinal; the status-only form takes its message from StatusMessages at that ordinal.
 */
package com.valriza.framework;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The outcome of one plugin call: a status and an optional message.
 */
public class CocosPluginResult {
	public enum Status {
		NO_RESULT, OK, CLASS_NOT_FOUND_EXCEPTION, ILLEGAL_ACCESS_EXCEPTION, INSTANTIATION_EXCEPTION,
		MALFORMED_URL_EXCEPTION, IO_EXCEPTION, INVALID_ACTION, JSON_EXCEPTION, ERROR
	}

	/**
	 * Indexed by Status ordinal, so it must keep the enum's order and length; e.g. INVALID_ACTION,
	 * ordinal 7, gives "Invalid action".
	 */
	public static final String[] StatusMessages = { "No result", "OK", "Class not found",
			"Illegal access", "Instantiation error", "Malformed url", "IO error", "Invalid action",
			"JSON error", "Error" };

	private final int status;
	private final String message;
	/**
	 * Always false, so getKeepCallback never reports true.
	 */
	private final boolean keepCallback = false;

	public CocosPluginResult(Status status) {
		this(status, StatusMessages[status.ordinal()]);
	}

	public CocosPluginResult(Status status, String message) {
		this.status = status.ordinal();
		this.message = message;
	}

	public CocosPluginResult(Status status, int i) {
		this(status, String.valueOf(i));
	}

	public CocosPluginResult(Status status, JSONObject message) {
		this(status, String.valueOf(message));
	}

	public CocosPluginResult(Status status, JSONArray message) {
		this(status, String.valueOf(message));
	}

	/**
	 * Bytes travel as one-line Base64, since NO_WRAP leaves out line breaks.
	 */
	public CocosPluginResult(Status status, byte[] data) {
		this(status, android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP));
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public boolean getKeepCallback() {
		return keepCallback;
	}
}
