/*
 * Drives in-app billing for a Unity game through one shared manager: connect builds the helper and
 * runs its setup, after which product queries, consumption, purchases and subscriptions can be
 * requested. Each public request checks that the helper exists and has finished setup, posts the
 * helper call to the UI thread, and reports back through a named Unity message carrying IabResult
 * JSON. Purchases and subscriptions start QuanoDorActivity with the SKU and payload;
 * launchPurchaseFlow and launchSubscribeFlow take an Activity and answer with an ACTION_FINISH
 * broadcast plus a Unity message. The inventory field is filled by queries and purchases, then
 * read and trimmed by consume.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.quanodor.core.IabHelper;
import com.quanodor.core.IabResult;
import com.quanodor.core.Inventory;
import com.quanodor.core.Purchase;
import com.quanodor.core.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges Unity calls to IabHelper. Every outcome, including precondition failures and caught
 * exceptions, is answered with a UnitySendMessage to the QuanoDorListener object.
 */
public class QuanoDorManager {

	/**
	 * Request code handed to the helper for both purchase and subscription flows.
	 */
	private final static int PURCHASE_REQUEST = 999;

	public static final String UNITY_CALLBACK_OBJECT = "QuanoDorListener";
	public static final String TAG = "Unity";

	/**
	 * Set to true by purchase and subscribe before QuanoDorActivity starts; nothing in this class
	 * resets it, not even dispose.
	 */
	public static boolean sendRequest = false;

	private static QuanoDorManager instance = null;

	/**
	 * Defaults to true, so connect turns helper logging on unless setDebug(false) was called
	 * first.
	 */
	private boolean isDebugEnable = true;

	private IabHelper mHelper;

	/**
	 * SKUs left over after a batch of eight; the query listener reads this field when each batch
	 * finishes.
	 */
	private ArrayList<String> delayedItems;

	private ArrayList<String> productList = null;
	/**
	 * Null until a successful query or a completed purchase sets it.
	 */
	private Inventory inventory = null;

	/**
	 * Lazily creates the shared manager; after dispose, a new one is built with default settings.
	 */
	public static QuanoDorManager GetInstance() {
		if (instance == null) {
			instance = new QuanoDorManager();
		}
		return instance;
	}

	public void setDebug(boolean isDebug) {
		isDebugEnable = isDebug;
		if (mHelper != null) {
			mHelper.enableDebugLogging(isDebug, TAG);
		}
	}

	public void connect(String[] products, String base64EncodedPublicKey) {
		LogMessage("connect is called");
		try {
			// The array is copied into the list that later product queries batch; a null array
			// throws and is reported to OnConnectComplete.
			productList = new ArrayList<String>(Arrays.asList(products));
			mHelper = new IabHelper(UnityPlayer.currentActivity, base64EncodedPublicKey);
			setDebug(isDebugEnable);

			// The Thread is only used as a Runnable: runOnUiThread calls its run on the UI thread
			// and starts no thread. connect returns after posting, and the setup outcome reaches
			// Unity only through the listener.
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() {

				@Override
				public void run() {
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConnectComplete", result.ToJSONString());
							LogMessage("connect is completed : " + result.isSuccess());
						}
					});
				}
			}));
		} catch (Exception ex) {
			ExceptionOccur("OnConnectComplete", ex);
		}
	}

	public void retrieveProducDetails() {
		if (mHelper != null && mHelper.isSetupDone()) {
			// Gives the query listener a non-null list before the posted request runs;
			// startRetrieveRequest replaces it again.
			delayedItems = new ArrayList<String>();
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					startRetrieveRequest(productList);
				}

			}));
		} else {
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish",
					new IabResult(-1000, "First Call connect function").ToJSONString());
		}
	}

	/**
	 * Queries at most eight SKUs per call and chains itself from the listener until none remain:
	 * with 20 SKUs, batches of 8, 8 and 4 are sent, and OnQueryInventoryFinish follows the last
	 * one.
	 */
	private void startRetrieveRequest(ArrayList<String> products) {
		LogMessage("retrieveProducDetails is called");
		try {
			IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result, Inventory inv) {

					// Each successful batch replaces the stored inventory and sends its own
					// OnPurchasesReceive and OnProductsReceive messages, so Unity may receive
					// several of each.
					if (result.isSuccess()) {
						inventory = inv;

						List < Purchase > purchases = inventory.getAllPurchases();
						JSONArray jsonArray = new JSONArray();
						for (Purchase purchase: purchases) {
							jsonArray.put(purchase.ToJSONObject());
						}
						JSONObject jsonObject = new JSONObject();
						try {
							jsonObject.put("purchases", jsonArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchasesReceive", jsonObject.toString());

						jsonArray = new JSONArray();
						List < SkuDetails > products = inventory.getAllProducts();
						for (SkuDetails product: products) {
							jsonArray.put(product.ToJSONObject());
						}
						jsonObject = new JSONObject();
						try {
							jsonObject.put("products", jsonArray);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnProductsReceive", jsonObject.toString());
					}

					// Query the remaining products in further batches
					if (delayedItems.size() > 0 && result.isSuccess()) {
						startRetrieveRequest(new ArrayList<String>(delayedItems));
					} else {
						UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnQueryInventoryFinish", result.ToJSONString());
						LogMessage("retrieveProducDetails is completed : " + result.isSuccess());
					}
				}
			};

			ArrayList<String> query = new ArrayList<String>();
			delayedItems = new ArrayList<String>();
			int count = 0;

			if (products.size() > 0) {
				for (int i = 0; i < products.size(); i += 1) {
					count += 1;
					// count reaches 9 on the ninth SKU, so positions 0 to 7 form this query and
					// the rest wait in delayedItems.
					if (count >= 9) {
						delayedItems.add(products.get(i));
					} else {
						query.add(products.get(i));
					}
				}

				if (query.size() > 0) {

					mHelper.queryInventoryAsync(true, query, gotInventoryListener);
				}
			} else {
				// An empty SKU list is reported through ExceptionOccur as code -1008.
				ExceptionOccur("OnQueryInventoryFinish", new Exception("No prodcuts to retrive"));
			}
		} catch (Exception ex) {
			ExceptionOccur("OnQueryInventoryFinish", ex);
		}
	}

	/**
	 * Reports to OnConsumeFinish; on success the JSON result also carries the consumed purchase.
	 */
	public void consume(final String SKU) {
		LogMessage("Consume is called. product sku: " + SKU);
		if (mHelper != null && mHelper.isSetupDone()) {
			// Only SKUs present in the stored inventory can be consumed; any other SKU gets code
			// -1010 without the helper being called.
			if (inventory != null && inventory.hasPurchase(SKU)) {
				try {

					final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {

						@Override
						public void onConsumeFinished(Purchase purchase, IabResult result) {
							JSONObject jsonResult = result.ToJSONObject();
							if (result.isSuccess()) {
								try {
									jsonResult.put("purchase", purchase.ToJSONObject());
								} catch (JSONException e) {
									e.printStackTrace();
								}

								// With the purchase removed, a second consume of the same SKU
								// fails with -1010 until a query or purchase adds it again.
								if (inventory != null) {
									inventory.erasePurchase(purchase.getSku());
								}
							}
							UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish", jsonResult.toString());
							LogMessage("consume is complete : " + result.isSuccess());
						}
					};

					UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() {
						@Override
						public void run() {
							mHelper.consumeAsync(inventory.getPurchase(SKU), consumeFinishedListener);
						}
					}));
				} catch (Exception ex) {
					ExceptionOccur("OnConsumeFinish", ex);
				}
			} else {
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish",
						new IabResult(-1010, "no purchase found for sku : " + SKU)
						.ToJSONString());
			}
		} else {
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnConsumeFinish",
					new IabResult(-1000, "First Call connect function").ToJSONString());
		}
	}

	public void purchase(String SKU, String developerPayload) {
		LogMessage("purchase is called. product sku: " + SKU);
		if (mHelper != null && mHelper.isSetupDone()) {
			// The flow runs from QuanoDorActivity, which receives the SKU, the payload and "inapp"
			// (true here, false in subscribe).
			sendRequest = true;
			final Intent i = new Intent(UnityPlayer.currentActivity, QuanoDorActivity.class);
			i.putExtra("sku", SKU);
			i.putExtra("inapp", true);
			i.putExtra("developerPayload", developerPayload);
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					UnityPlayer.currentActivity.startActivity(i);
				}
			}));
		} else {
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish",
					new IabResult(-1000, "First Call connect function").ToJSONString());
		}
	}

	/**
	 * The listener adds a successful purchase to inventory, creating one if no query has run, so
	 * consume can find it. Success or failure, ACTION_FINISH is broadcast before the result goes
	 * to OnPurchaseFinish.
	 */
	public void launchPurchaseFlow(Activity act, String SKU, String developerPayload) {
		LogMessage(String.format("launchPurchaseFlow is called. product sku: %s , developerPayLoad: %s", SKU, developerPayload));
		try {
			mHelper.launchPurchaseFlow(act, SKU, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					JSONObject jsonResult = result.ToJSONObject();

					if (result.isSuccess()) {

						try {
							jsonResult.put("purchase", purchase.ToJSONObject());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (inventory != null) {
							inventory.addPurchase(purchase);
						} else {
							inventory = new Inventory();
							inventory.addPurchase(purchase);
						}
					}
					UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", jsonResult.toString());
				}
			}, developerPayload);
		} catch (Exception ex) {
			ExceptionOccur("OnPurchaseFinish", ex);
			// Broadcast here too, so a flow that fails to start still sends ACTION_FINISH after
			// the error is reported.
			UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
		}
	}

	/**
	 * Same as purchase except that inapp is false; a missing setup is answered on the shared
	 * OnPurchaseFinish callback.
	 */
	public void subscribe(String SKU, String developerPayload) {
		LogMessage("subscribe is called. product sku: " + SKU);
		if (mHelper != null && mHelper.isSetupDone()) {
			sendRequest = true;
			final Intent i = new Intent(UnityPlayer.currentActivity, QuanoDorActivity.class);
			i.putExtra("sku", SKU);
			i.putExtra("inapp", false);
			i.putExtra("developerPayload", developerPayload);
			UnityPlayer.currentActivity.runOnUiThread(new Thread(new Runnable() {
				@Override
				public void run() {
					UnityPlayer.currentActivity.startActivity(i);
				}
			}));
		} else {
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish",
					new IabResult(-1000, "First Call connect function").ToJSONString());
		}
	}

	/**
	 * Mirrors launchPurchaseFlow using the helper's subscription flow, with the same inventory
	 * update, broadcast and callback.
	 */
	public void launchSubscribeFlow(Activity act, String SKU, String developerPayload) {
		LogMessage(String.format("launchSubscribeFlow is called. product sku: %s , developerPayLoad: %s", SKU, developerPayload));
		try {
			mHelper.launchSubscriptionPurchaseFlow(act, SKU, PURCHASE_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {

				@Override
				public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
					JSONObject jsonResult = result.ToJSONObject();

					if (result.isSuccess()) {

						try {
							jsonResult.put("purchase", purchase.ToJSONObject());
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (inventory != null) {
							inventory.addPurchase(purchase);
						} else {
							inventory = new Inventory();
							inventory.addPurchase(purchase);
						}
					}
					UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, "OnPurchaseFinish", jsonResult.toString());
				}
			}, developerPayload);
		} catch (Exception ex) {
			ExceptionOccur("OnPurchaseFinish", ex);
			UnityPlayer.currentActivity.sendBroadcast(new Intent("com.quanodor.core.ACTION_FINISH"));
		}
	}

	/**
	 * Forwards whenever connect has created a helper, even if setup has not finished; the log line
	 * is written either way.
	 */
	public void handleActivityResult(int requestCode, int responseCode, Intent intent) {
		if (mHelper != null) {
			mHelper.handleActivityResult(requestCode, responseCode, intent);
		}
		LogMessage("activity result is handled for purchase or subscribe");
	}

	/**
	 * Wraps any exception as code -1008; a null exception message makes IabResult fall back to the
	 * code's description alone.
	 */
	private void ExceptionOccur(String callBackFunctionName, Exception ex) {
		LogMessage("Exception Occur : " + ex.getMessage());
		UnityPlayer.UnitySendMessage(UNITY_CALLBACK_OBJECT, callBackFunctionName,
				new IabResult(-1008, ex.getMessage()).ToJSONString());
	}

	/**
	 * After this, requests on either the old reference or a fresh instance answer -1000 until
	 * connect runs again.
	 */
	public void dispose() {
		LogMessage("QuanoDor is disposed");
		if (mHelper != null) {
			mHelper.dispose();
		}
		instance = null;
		mHelper = null;
	}

	/**
	 * Writes to logcat under the Unity tag only while debug is enabled.
	 */
	public void LogMessage (String logMessage) {
		if (isDebugEnable)
			Log.d(TAG, logMessage + " (Android Native)");
	}
}
