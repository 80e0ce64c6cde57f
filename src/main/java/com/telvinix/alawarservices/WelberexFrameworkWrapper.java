/*
 * Holds Welberex configuration in static fields and forwards Activity lifecycle calls and
 * interstitial requests to the shared WelberexFramework. init must run first, because every
 * forwarding method calls checkInitializion and only logs when a setting is missing. The observer
 * is registered in onStart after the framework starts, and unregistered in onStop before it stops.
 */
package com.telvinix.alawarservices;

import android.app.Activity;
import android.os.Bundle;

import com.welberex.sdk.WelberexFramework;
import com.welberex.sdk.WelberexObserver;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

public class WelberexFrameworkWrapper {

	private static final String TAG = "TelvinixWelberexFrameworkWrapper";

	private static WelberexObserver sObserver = null;
	private static Activity sActivity = null;
	private static PostCallback sPostCallback = null;
	private static String sAppId = "";
	private static String sAppKey = "";

	public static void init(WelberexObserver observer, Activity activity, PostCallback postCallback, String appId,
			String appKey) {
		sObserver = observer;
		sActivity = activity;
		sPostCallback = postCallback;
		sAppId = appId;
		sAppKey = appKey;
	}

	/**
	 * Uses a DefaultWelberexObserver built around the same PostCallback.
	 */
	public static void init(Activity activity, PostCallback postCallback, String appId, String appKey) {
		init(new DefaultWelberexObserver(postCallback), activity, postCallback, appId, appKey);
	}

	/**
	 * Collects every missing setting into one message instead of stopping at the first; for
	 * example, a null activity and an appKey of only spaces log " Activity is not set.
	 * AppSignature is empty." and return false.
	 */
	private static boolean checkInitializion(String operation) {
		String errorMessage = "";
		if (operation == null || operation.trim().length() == 0) {
			operation = "UnknownOperation";
		}
		if (sActivity == null) {
			errorMessage += " Activity is not set.";
		}
		if (sPostCallback == null) {
			errorMessage += " PostCallback is not set.";
		}
		if (sObserver == null) {
			errorMessage += " Observer is not set.";
		}
		if (sAppId == null || sAppId.trim().length() == 0) {
			errorMessage += " AppId is empty.";
		}
		if (sAppKey == null || sAppKey.trim().length() == 0) {
			errorMessage += " AppSignature is empty.";
		}
		if (errorMessage.length() != 0) {
			Log.e(TAG, operation + " is failed. Welberex Framework is not initialzed!" + errorMessage);
			return false;
		} else {
			Log.d(TAG, operation + " is finished!");
			return true;
		}
	}

	public static void onStart() {
		if (checkInitializion("onStart")) {
			WelberexFramework.sharedFramework().onStart(sActivity);
			WelberexFramework.sharedFramework().registerObserver(sObserver);
		}
	}

	public static void onDestroy() {
		if (checkInitializion("onDestroy")) {
			WelberexFramework.sharedFramework().onDestroy(sActivity);
		}
	}

	public static void onStop() {
		if (checkInitializion("onStop")) {
			// Unregisters before the framework stops, the reverse of the order used in onStart.
			WelberexFramework.sharedFramework().unregisterObserver(sObserver);
			WelberexFramework.sharedFramework().onStop(sActivity);
		}
	}

	/**
	 * Returns true whether or not the framework was created.
	 */
	public static boolean onCreate(Bundle savedInstanceState) {
		if (checkInitializion("onCreate")) {
			WelberexFramework.sharedFramework().onCreate(sActivity, sAppId, sAppKey);
		}
		return true;
	}

	public static void startSession() {
		if (checkInitializion("startSession")) {
			WelberexFramework.sharedFramework().startSession();
		}
	}

	public static void showInterstitial(final String anchorId) {
		if (checkInitializion("showInterstitial: " + anchorId)) {
			// The framework call is posted to the main thread through the PostCallback rather than
			// run on the calling thread.
			sPostCallback.postToMainThread(new Runnable() {

				@Override
				public void run() {
					WelberexFramework.sharedFramework().showInterstitial(anchorId);
				}
			});
		}
	}

}
