/*
 * Holds a billing response code with a readable message and turns both into JSON for callers.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

public class IabResult {
	
	public int mResponse;
	public String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		// A blank or null message becomes the helper's description of the code; otherwise the
		// description is appended in parentheses.
		if (message == null || message.trim().length() == 0) {
			mMessage = IabHelper.getResponseDesc(response);
		}
		else {
			mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
		}
	}

	public int getResponse() {
		return mResponse;
	}
	public String getMessage() {
		return mMessage;
	}
	/**
	 * Only code 0 is success; every other code, including negative ones, is a failure.
	 */
	public boolean isSuccess() {
		return mResponse == 0;
	}
	public boolean isFailure() {
		return !isSuccess();
	}
	public String ToJSONString() {
		return ToJSONObject().toString();
	}
	
	public JSONObject ToJSONObject() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("resultResponseCode", mResponse);
			jsonObject.put("resultResponseMessage", mMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return jsonObject;
	}
}
