/*
 * Keeps one product's store JSON with "itemType" added. getSku reads "productId", or an empty
 * string when it is absent, and Inventory uses that as its key.
 */
package com.quanodor.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product: the store's product JSON (productId, type, price, title, description), with the item type.
 */
public class SkuDetails {

	private JSONObject mJsonObject;

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		mJsonObject = new JSONObject(jsonSkuDetails).put("itemType", itemType);
	}

	public String getSku() {
		return mJsonObject.optString("productId");
	}
	public JSONObject ToJSONObject() {
		return mJsonObject;
	}
}
