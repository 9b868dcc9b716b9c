/*
 * Reads arguments straight from the JSONObject and sends every success or error, string or JSON,
 * through the one Callback that Start records.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

/**
 * Stand-in for the hybrid-app engine's context of one JavaScript call: its JSON arguments and its
 * callback. Once a result came with deleteJsFunction true, the function is gone and later results
 * are dropped.
 */
public class UZModuleContext {

	/** The JavaScript function that the results go to. */
	public interface Callback {
		void call(Object ret, JSONObject err);
	}

	private final JSONObject args;
	private final Callback callback;
	private boolean deleted;

	public UZModuleContext(JSONObject args, Callback callback) {
		this.args = args;
		this.callback = callback;
	}

	public String optString(String name, String defaultValue) {
		return args.optString(name, defaultValue);
	}

	public double optDouble(String name, double defaultValue) {
		return args.optDouble(name, defaultValue);
	}

	public void success(String ret, boolean isJson, boolean deleteJsFunction) {
		result(ret, null, deleteJsFunction);
	}

	public void success(JSONObject ret, boolean deleteJsFunction) {
		result(ret, null, deleteJsFunction);
	}

	public void error(JSONObject ret, JSONObject err, boolean deleteJsFunction) {
		result(ret, err, deleteJsFunction);
	}

	private void result(Object ret, JSONObject err, boolean deleteJsFunction) {
		if (!deleted) {
			deleted = deleteJsFunction;
			callback.call(ret, err);
		}
	}

}
