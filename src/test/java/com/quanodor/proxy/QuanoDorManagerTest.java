/*
 * Checks QuanoDorManager's replies to Unity against the stub store, using UnityExample's helpers
 * to start the device, pay and read replies. Each test gets a new RSA key pair and a 20-product
 * catalogue, and connect hands the public half to the manager. Only purchases signed with the
 * private half then pass IabHelper.verifyPurchase. The codes are those named by
 * IabHelper.getResponseDesc.
 */
package com.quanodor.proxy;

import static com.quanodor.example.UnityExample.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.StoreBillingService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class QuanoDorManagerTest {

	private QuanoDorManager manager = QuanoDorManager.GetInstance();
	private KeyPair keys;
	/**
	 * sku0 to sku18 are "inapp", and sku19 is "subs".
	 */
	private String[] skus = new String[20];

	/** A store of 20 products that, paid as only a test may, consumes. */
	@Before
	public void startStore() throws Exception {
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String[] catalogue = new String[20];
		for (int i = 0; i < 20; i++) {
			skus[i] = "sku" + i;
			catalogue[i] = "{'productId':'sku" + i + "','type':'" + (i < 19 ? "inapp" : "subs") + "'}";
		}
		// Overrides the stub's consumePurchase, which always answers 8, so that a consume reaching
		// the store succeeds.
		startDevice(new StoreBillingService(RuntimeEnvironment.getApplication(), catalogue) {
			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return 0;
			}
		});
	}

	@After
	public void dispose() {
		// Every test ends by disposing, so none leaves the helper bound.
		QuanoDorManager.GetInstance().dispose();
	}

	private int code(String method) throws Exception {
		return receive(method).getInt("resultResponseCode");
	}

	private int connect(String... products) throws Exception {
		// Encoded with java.util's basic encoder, which IabHelper decodes with android.util.Base64
		// DEFAULT.
		manager.connect(products, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		return code("OnConnectComplete");
	}

	private int consume() throws Exception {
		manager.consume("sku0");
		return code("OnConsumeFinish");
	}

	/** Pays for sku0, with a purchase that signer signs. */
	private JSONObject buy(KeyPair signer) throws Exception {
		manager.purchase("sku0", "payload");
		// org.json parses the single quotes, and the signature covers the exact string bytes that
		// verifyPurchase checks.
		String data = "{'productId':'sku0','purchaseToken':'token'}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(data.getBytes());
		closePaymentPage(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", data)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signature.sign())));
		return receive("OnPurchaseFinish");
	}

	@Test
	public void connectReportsWhetherBillingIsThere() throws Exception {
		assertEquals(0, connect(skus));
		assertEquals(-1008, connect((String[]) null));
		// From here on, bindService with the billing action returns false, so IabHelper.startSetup
		// reports 3, Billing unavailable.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		assertEquals(3, connect(skus));
	}

	@Test
	public void retrieveProducDetailsQueriesEightAtATime() throws Exception {
		manager.retrieveProducDetails();
		// Before connect, the query answers -1000, the helper's plain Error code.
		assertEquals(-1000, code("OnQueryInventoryFinish"));
		connect(skus);
		manager.retrieveProducDetails();
		// The 20 requested products arrive in replies of 8, 8 and then the remaining 4.
		for (int products : new int[] {8, 8, 4}) {
			assertEquals(products, receive("OnProductsReceive").getJSONArray("products").length());
		}
		assertEquals(0, code("OnQueryInventoryFinish"));
		assertEquals(9, ShadowLog.getLogsForTag("UnitySendMessage").size());
		// Connecting with no products makes the next query answer -1008.
		connect();
		manager.retrieveProducDetails();
		assertEquals(-1008, code("OnQueryInventoryFinish"));
	}

	@Test
	public void purchaseIsTakenOnlyPaidWithASignatureThatVerifies() throws Exception {
		connect(skus);
		manager.purchase("sku0", "payload");
		QuanoDorActivity activity = closePaymentPage(Activity.RESULT_CANCELED, null);
		assertEquals(-1005, code("OnPurchaseFinish"));
		assertTrue(activity.isFinishing());
		// A purchase paid with the right key comes back with its token. The same data signed by an
		// unrelated key gives -1003.
		assertEquals("token", buy(keys).getJSONObject("purchase").getString("purchaseToken"));
		assertEquals(-1003, buy(KeyPairGenerator.getInstance("RSA").generateKeyPair()).getInt("resultResponseCode"));
	}

	@Test
	public void subscribeAsksTheStoreForASubscription() throws Exception {
		connect(skus);
		manager.subscribe("sku19", "payload");
		QuanoDorActivity activity = closePaymentPage(Activity.RESULT_CANCELED, null);
		// The stub's payment page carries the item type that getBuyIntent received, so "subs"
		// shows the store was asked for a subscription.
		assertEquals("subs", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra("type"));
		assertEquals(-1005, code("OnPurchaseFinish"));
	}

	@Test
	public void consumeTakesOnlyWhatWasBought() throws Exception {
		connect(skus);
		// Consuming before any purchase gives -1010, Invalid consumption attempt. After one
		// purchase the overridden store answers 0, and consuming again gives -1010 once more.
		assertEquals(-1010, consume());
		buy(keys);
		assertEquals(0, consume());
		assertEquals(-1010, consume());
	}

	@Test
	public void disposeUnbindsAndNeedsANewConnect() throws Exception {
		connect(skus);
		manager.dispose();
		// Counts the connection that IabHelper.dispose unbinds.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		manager = QuanoDorManager.GetInstance();
		// After dispose, consume answers -1000 until connect is called again.
		assertEquals(-1000, consume());
	}

	@Test
	public void setDebugFalseLogsNoNativeLine() throws Exception {
		manager.setDebug(false);
		connect(skus);
		assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
	}
}
