/*
 * Wraps the store's billing service for one context and one public key. startSetup binds the
 * service and tells its listener whether in-app billing answered 0; the other calls then use the
 * bound mService. queryInventoryAsync and consumeAsync each run on a new thread and post their
 * listener call to the main thread through mMainHandler. launchPurchaseFlow runs on the caller's
 * thread and saves the request code, item type and listener, so that a later handleActivityResult
 * with that request code can finish the flow. Listed purchases are kept only when verifyPurchase
 * accepts their signature. Every outcome is a code, store codes from 0 up and helper codes from
 * -1000 down, both named by getResponseDesc.
 */
package com.quanodor.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's billing service (API version 3). Queries and consumes run on a background
 * thread and answer on the main thread.
 */
public class IabHelper {

	/**
	 * The index is the store's response code: 0 gives "OK", 7 "Item already owned" and 8 "Item not
	 * owned". getResponseDesc reads by position, so the order must stay as it is.
	 */
	private static final String[] STORE_RESPONSES = ("OK/User cancelled/Service unavailable/Billing unavailable/"
			+ "Item unavailable/Developer error/Error/Item already owned/Item not owned").split("/");
	/**
	 * The index is -1000 minus the helper code, so -1001 (used for RemoteException) is "Remote
	 * exception", -1003 is "Signature verification failed" and -1010 is "Invalid consumption
	 * attempt".
	 */
	private static final String[] HELPER_RESPONSES = ("Error/Remote exception/Bad response/Signature verification failed/"
			+ "Send intent failed/User cancelled/Unknown purchase response/Missing token/Unknown error/"
			+ "Subscriptions not available/Invalid consumption attempt").split("/");

	private Context mContext;
	private String mSignatureBase64;
	/**
	 * Bound to the main looper, so listener calls made from the query and consume threads run on
	 * the main thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private String mDebugTag;
	/**
	 * True only after the bound service answered 0 to isBillingSupported for "inapp"; dispose sets
	 * it back to false.
	 */
	private boolean mSetupDone;
	/**
	 * Null until onServiceConnected runs, and null again after onServiceDisconnected. The query,
	 * consume and purchase calls use it without a check, so startSetup must have connected first.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	/**
	 * These three fields are set only when getBuyIntent answered 0, and handleActivityResult reads
	 * them to match the result and to pick its item type and listener. Starting a second flow
	 * before the first returns replaces them.
	 */
	private int mRequestCode;
	private String mPurchasingItemType;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	/**
	 * The listener runs later from onServiceConnected if bindService accepts the intent; if it
	 * refuses, the listener runs at once with 3 (Billing unavailable).
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					logDebug("isBillingSupported");
					// Only in-app support is asked for here, not subscriptions.
					response = mService.isBillingSupported(3, mContext.getPackageName(), "inapp");
				} catch (RemoteException e) {
					response = -1001;
				}
				mSetupDone = response == 0;
				listener.onIabSetupFinished(new IabResult(response, null));
			}
		};
		// setPackage limits the bind to the store's own package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, null));
		}
	}

	public void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
	}

	/**
	 * Reads owned purchases, and product details for moreSkus when querySkuDetails is set, first
	 * for "inapp" and then for "subs", into one Inventory. The first nonzero store code stops the
	 * loop, as does a RemoteException (-1001) or a JSONException (-1002). The listener then gets
	 * that code with whatever was gathered so far, so a failing "subs" query still returns the
	 * "inapp" purchases.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inv = new Inventory();
			int response = 0;
			try {
				for (String itemType : new String[] {"inapp", "subs"}) {
					logDebug("getPurchases " + itemType);
					Bundle owned = mService.getPurchases(3, mContext.getPackageName(), itemType, null);
					response = owned.getInt("RESPONSE_CODE");
					if (response != 0) {
						break;
					}
					ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The two lists are parallel: signature i belongs to purchase i. A purchase
					// whose signature does not verify is dropped without changing the response
					// code.
					for (int i = 0; i < purchases.size(); i++) {
						if (verifyPurchase(purchases.get(i), signatures.get(i))) {
							inv.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
						}
					}
					if (querySkuDetails) {
						Bundle query = new Bundle();
						// The same SKU list is sent for both item types.
						query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
						logDebug("getSkuDetails " + itemType);
						Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), itemType, query);
						response = details.getInt("RESPONSE_CODE");
						if (response != 0) {
							break;
						}
						for (String product : details.getStringArrayList("DETAILS_LIST")) {
							inv.addSkuDetails(new SkuDetails(itemType, product));
						}
					}
				}
			} catch (RemoteException e) {
				response = -1001;
			} catch (JSONException e) {
				response = -1002;
			}
			IabResult result = new IabResult(response, null);
			// result and inv are filled before the post, so the main thread sees the finished
			// inventory.
			mMainHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		new Thread(() -> {
			int response;
			try {
				logDebug("consumePurchase " + purchase.getSku());
				// The purchase is consumed by its purchaseToken, and optString gives an empty
				// string when the JSON has none. The store's code is passed on unchanged, and the
				// listener gets the purchase back either way.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.ToJSONObject().optString("purchaseToken"));
			} catch (RemoteException e) {
				response = -1001;
			}
			IabResult result = new IabResult(response, null);
			mMainHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// The two public entry points differ only in the item type they pass: "inapp" here and
		// "subs" for subscriptions.
		launchPurchaseFlow(act, sku, "inapp", requestCode, listener, extraData);
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launchPurchaseFlow(act, sku, "subs", requestCode, listener, extraData);
	}

	private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			logDebug("getBuyIntent " + sku);
			// extraData goes to the store as the developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, itemType, extraData);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				// Saved before the intent is sent, so handleActivityResult can recognise the
				// result by its request code.
				mRequestCode = requestCode;
				mPurchasingItemType = itemType;
				mPurchaseListener = listener;
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The result comes back to act's onActivityResult, which has to pass it on to
				// handleActivityResult.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (RemoteException e) {
			response = -1001;
		} catch (SendIntentException e) {
			response = -1004;
		}
		// Reached on any failure. The listener is called at once, on the caller's thread, with a
		// null purchase.
		listener.onIabPurchaseFinished(new IabResult(response, null), null);
	}

	/**
	 * Returns false, leaving the result to the caller, when requestCode is not the one saved by
	 * the last launched flow. Otherwise it always calls the saved listener and returns true.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		// RESULT_OK takes the store's RESPONSE_CODE extra, or 0 when that extra is absent. A
		// cancel maps to -1005, and any other result code maps to -1006.
		int response = resultCode == Activity.RESULT_OK ? data.getIntExtra("RESPONSE_CODE", 0)
				: resultCode == Activity.RESULT_CANCELED ? -1005 : -1006;
		Purchase purchase = null;
		if (response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The purchase is built before it is verified, so on -1003 the listener still
				// receives it; only a JSONException (-1002) leaves it null.
				purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
				if (!verifyPurchase(purchaseData, signature)) {
					response = -1003;
				}
			} catch (JSONException e) {
				response = -1002;
			}
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, null), purchase);
		return true;
	}

	public static String getResponseDesc(int code) {
		if (code >= 0 && code < STORE_RESPONSES.length) {
			return code + ":" + STORE_RESPONSES[code];
		}
		// For -1005 the index is -1000 - (-1005) = 5, "User cancelled". The range check ends at
		// -1010, so -1011 falls through to "Unknown".
		if (code <= -1000 && code > -1000 - HELPER_RESPONSES.length) {
			return code + ":" + HELPER_RESPONSES[-1000 - code];
		}
		return code + ":Unknown";
	}

	/**
	 * Checks an SHA1withRSA signature over signedData, using the key decoded from the Base64 X.509
	 * form given to the constructor. Any exception, such as text that is not valid Base64, counts
	 * as a failed check.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// getBytes uses the platform's default charset, so the signer must hash the same
			// bytes.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			return false;
		}
	}

	private void logDebug(String msg) {
		// Nothing is logged until enableDebugLogging turns logging on; the tag also comes from
		// that call.
		if (mDebugLog) {
			Log.d(mDebugTag, "Store call: " + msg);
		}
	}
}
