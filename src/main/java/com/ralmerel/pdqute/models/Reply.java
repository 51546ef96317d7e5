package com.ralmerel.pdqute.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The back end's answer: {"status": true or false, "message": "..."}.
 */
public class Reply {
	private final boolean status;
	private final String message;

	public Reply(String json) throws JSONException {
		JSONObject reply = new JSONObject(json);
		status = reply.getBoolean("status");
		message = reply.optString("message");
	}

	public boolean getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
