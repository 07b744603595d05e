package com.valriza.framework;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments of a plugin action: a JSON array, whose first element is the options object.
 */
public class CocosArgs {
	private final JSONArray baseArgs;

	public CocosArgs(JSONArray args) {
		this.baseArgs = args;
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		return baseArgs.getJSONObject(index);
	}

	@Override
	public String toString() {
		return String.valueOf(baseArgs);
	}
}
