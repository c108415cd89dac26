/*
 * Drives QuanoDorManager under Robolectric as a game would, and reads the replies that the
 * UnityPlayer stub logs under UnitySendMessage. startDevice must run first: it resets the read
 * position, makes a plain activity Unity's current one and routes the billing bind to the given
 * store. closePaymentPage then plays the user on the payment page, and receive waits for a named
 * reply. run walks through connect, a product query, a cancelled purchase, a cancelled
 * subscription and a consume.
 */
package com.quanodor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreBillingService;
import com.quanodor.proxy.QuanoDorActivity;
import com.quanodor.proxy.QuanoDorManager;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Plays Unity's part and the device's; the log shows what Unity receives. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

	/**
	 * Index of the next unread UnitySendMessage log line. receive moves it past every line it
	 * reads, whether or not the line matches.
	 */
	private static int seen;

	/** A game's activity as Unity's, and the store bound for the billing action. */
	public static void startDevice(StoreBillingService store) {
		seen = 0;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Robolectric then answers the billing bind with this component name and store, so
		// onServiceConnected receives the store object itself.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	/** Opens QuanoDorActivity as purchase or subscribe asked, and closes the payment page it opened. */
	public static QuanoDorActivity closePaymentPage(int resultCode, Intent data) {
		// Runs the main looper so that pending work, including the start of QuanoDorActivity from
		// Unity's activity, is done and recorded.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
		QuanoDorActivity activity = Robolectric.buildActivity(QuanoDorActivity.class, started).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// The flow's startIntentSenderForResult was recorded as a started activity. Answering it
		// calls onActivityResult with resultCode and data.
		shadow.receiveResult(shadow.peekNextStartedActivityForResult().intent, resultCode, data);
		return activity;
	}

	/** Runs the main thread and background work until Unity receives method next. */
	public static JSONObject receive(String method) throws Exception {
		// Polls up to 1000 times, 10 ms apart, for about ten seconds, because queries and consumes
		// answer from background threads.
		for (int tries = 0; tries < 1000; tries++, Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("UnitySendMessage");
			while (seen < messages.size()) {
				String message = messages.get(seen++).msg;
				if (message.startsWith("QuanoDorListener." + method + " ")) {
					// The JSON follows the first space, as in "QuanoDorListener.OnConsumeFinish
					// {...}". The JSON parser skips the space that substring leaves at the front.
					return new JSONObject(message.substring(message.indexOf(' ')));
				}
			}
		}
		throw new AssertionError(method + " never came");
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// The catalogue uses single quotes, which org.json accepts.
		startDevice(new StoreBillingService(RuntimeEnvironment.getApplication(),
				"{'productId':'gems','type':'inapp','price':'$0.99','title':'100 gems'}",
				"{'productId':'gold','type':'inapp','price':'$1.99','title':'50 gold'}",
				"{'productId':'vip','type':'subs','price':'$4.99','title':'VIP'}"));

		QuanoDorManager manager = QuanoDorManager.GetInstance();
		manager.setDebug(true);
		manager.connect(new String[] {"gems", "gold", "vip"}, "the game's base64 public key from the store");
		receive("OnConnectComplete");
		manager.retrieveProducDetails();
		receive("OnQueryInventoryFinish");
		manager.purchase("gems", "level 3");
		closePaymentPage(Activity.RESULT_CANCELED, null);
		receive("OnPurchaseFinish");
		manager.subscribe("vip", "level 3");
		closePaymentPage(Activity.RESULT_CANCELED, null);
		receive("OnPurchaseFinish");
		manager.consume("gems");
		receive("OnConsumeFinish");
		manager.dispose();
	}
}
