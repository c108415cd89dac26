/*
 * Stand-in for the app store's billing service. It offers the catalogue it is made with (product
 * JSON) and answers unpaid: it sells nothing, so it owns and consumes none.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {

	private Context mContext;
	private ArrayList<JSONObject> mCatalogue = new ArrayList<JSONObject>();

	public StoreBillingService(Context context, String... catalogue) throws JSONException {
		mContext = context;
		for (String product : catalogue) {
			mCatalogue.add(new JSONObject(product));
		}
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (JSONObject product : mCatalogue) {
			if (type.equals(product.optString("type"))
					&& skusBundle.getStringArrayList("ITEM_ID_LIST").contains(product.optString("productId"))) {
				details.add(product.toString());
			}
		}
		Bundle answer = answer(0);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		for (JSONObject product : mCatalogue) {
			if (sku.equals(product.optString("productId"))) {
				Intent page = new Intent("com.android.vending.billing.PAYMENT_PAGE").putExtra("sku", sku).putExtra("type", type);
				Bundle answer = answer(0);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, page, PendingIntent.FLAG_IMMUTABLE));
				return answer;
			}
		}
		return answer(4);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = answer(0);
		// Always empty lists, unlike the store, which lists the items the user owns.
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		// Always 8, Item not owned, for any token, unlike the store, which consumes an owned
		// item's token.
		return 8;
	}

	private Bundle answer(int responseCode) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", responseCode);
		return answer;
	}
}
