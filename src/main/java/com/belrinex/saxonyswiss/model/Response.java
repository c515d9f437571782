package com.belrinex.saxonyswiss.model;

import org.json.JSONObject;

/**
 * A service answer {"success": 0|1, "message": "..."}; a null answer counts as a failure.
 */
public class Response {

	protected boolean	success;
	protected String	message;

	public Response(JSONObject json) {
		if (json != null) {
			this.success = json.optInt("success", 0) == 1;
			this.message = json.optString("message", null);
		} else {
			this.success = false;
			this.message = null;
		}
	}

	public boolean isSuccess() {
		return this.success;
	}

	public String getMessage() {
		return this.message;
	}
}
