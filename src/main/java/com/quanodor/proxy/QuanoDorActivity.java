/*
 * Starts the purchase or subscription flow that QuanoDorManager asked for and hands the payment
 * result back to the manager. It closes itself when ACTION_FINISH is broadcast.
 */
package com.quanodor.proxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

/**
 * Runs the flow that QuanoDorManager requested and finishes on ACTION_FINISH; shows nothing itself.
 */
public class QuanoDorActivity extends Activity {

	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("com.quanodor.core.ACTION_FINISH");
		// RECEIVER_NOT_EXPORTED exists only from API 33; from there it keeps other apps'
		// broadcasts from closing this activity.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(finishReceiver, filter);
		}
		// The flag is cleared before the flow starts, so a second onCreate, such as after a
		// configuration change, does not launch the flow again.
		if (QuanoDorManager.sendRequest) {
			QuanoDorManager.sendRequest = false;
			Intent i = getIntent();
			// A missing "inapp" extra counts as a purchase rather than a subscription.
			if (i.getBooleanExtra("inapp", true)) {
				QuanoDorManager.GetInstance().launchPurchaseFlow(this, i.getStringExtra("sku"), i.getStringExtra("developerPayload"));
			} else {
				QuanoDorManager.GetInstance().launchSubscribeFlow(this, i.getStringExtra("sku"), i.getStringExtra("developerPayload"));
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		QuanoDorManager.GetInstance().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
}
