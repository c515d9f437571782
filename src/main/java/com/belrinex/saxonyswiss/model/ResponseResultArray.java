package com.belrinex.saxonyswiss.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A service answer whose "result" is an array; "sessionError": 1 marks an unknown or expired
 * session.
 */
public class ResponseResultArray extends Response {

	private JSONArray	array;
	private boolean		sessionError;

	public ResponseResultArray(JSONObject json) {
		super(json);
		if (json != null) {
			this.array = json.optJSONArray("result");
			this.sessionError = json.optInt("sessionError", 0) == 1;
		}
	}

	public JSONArray getArray() {
		return this.array;
	}

	/**
	 * The first object of the result; null when there is none.
	 */
	public JSONObject getFirstElement() {
		return this.array != null ? this.array.optJSONObject(0) : null;
	}

	public boolean isSessionError() {
		return this.sessionError;
	}
}
