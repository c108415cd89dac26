/*
 * Keeps one store purchase as its JSON, with "itemType" and "signature" added to the same object.
 * getSku reads "productId", or an empty string when that is missing.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: the store's purchase JSON, with the item type ("inapp" or "subs") and the signature.
 */
public class Purchase {

	private JSONObject mJsonObject;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mJsonObject = new JSONObject(jsonPurchaseInfo).put("itemType", itemType).put("signature", signature);
	}

	public String getSku() {
		return mJsonObject.optString("productId");
	}
	public JSONObject ToJSONObject() {
		return mJsonObject;
	}
}
