/*
 * Stand-in for Unity's player, which loads this plug-in: only what the plug-in calls. Each message
 * that Unity would receive goes to the log under the tag UnitySendMessage.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		// Logs the message, unlike Unity, which delivers it to a GameObject.
		Log.i("UnitySendMessage", gameObject + "." + methodName + " " + message);
	}
}
