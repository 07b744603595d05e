package com.valriza.framework;

import org.json.JSONArray;

/**
 * The arguments of a plugin action: a JSON array, whose first element is the options object.
 */
public class CocosArgs {
	private final JSONArray baseArgs;

	public CocosArgs(JSONArray args) {
		this.baseArgs = args;
	}

	@Override
	public String toString() {
		return String.valueOf(baseArgs);
	}
}
