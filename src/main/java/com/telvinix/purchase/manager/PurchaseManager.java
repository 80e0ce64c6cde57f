/*
 * Static front for the game's native side. A static block registers one provider per store name,
 * and init picks the active one by name. Requests from native code are forwarded to that provider
 * on the main thread, while results come back through native methods posted to the game thread.
 * Lifecycle calls pass straight through. If init gets an unknown name, sPurchase stays null, every
 * request is ignored and isPurchased answers false. init has to run first, because the result
 * methods post through sPostCallback, which init sets.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.purchase.amazon.AmazonPurchase;
import com.telvinix.purchase.googlev3.GoogleV3Purchase;
import com.telvinix.purchase.playphone.PlayphonePurchase;
import com.telvinix.purchase.tstore.TStorePurchase;

import java.util.HashMap;
import java.util.Map;

public final class PurchaseManager
{
	/**
	 * Keyed by store name; a second registration under the same name replaces the first. It is
	 * declared before the static block so it exists when registration runs.
	 */
	private static Map<String, AndroidPurchase> sPurchaseMap = new HashMap<String, AndroidPurchase>();
	private static AndroidPurchase sPurchase;
	private static Activity sActivity;
	private static PostCallback sPostCallback;
		
	private PurchaseManager(){}
	
	static {
		// Each register call ends in addPurchaseInstance, so all four providers are known before
		// the first init, whatever name it is given.
		TStorePurchase.instance.register("TStore");
		AmazonPurchase.instance.register("Amazon");
		GoogleV3Purchase.instance.register("GooglePlay");
		PlayphonePurchase.instance.register("Playphone");
	}
	
	public static void init(Activity activity, PostCallback postCallback, String name, Map<String, String> parameters)
	{
		sActivity = activity;
		sPostCallback = postCallback;
		sPurchase = sPurchaseMap.get(name);
		
		if (sPurchase != null) {
			sPurchase.init(sActivity, sPostCallback, parameters);
		}
	}
	
	public static void resume() {
		if (sPurchase != null) {
			sPurchase.resume();
		}
	}
	
	public static void pause() {
		if (sPurchase != null) {
			sPurchase.pause();
		}
	}
	
	public static void dispose()
	{	
		if (sPurchase != null)
		{
			sPurchase.dispose();
		}
	}
	
	public static void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (sPurchase != null)
		{			
			sPurchase.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	public static void addPurchaseInstance(String name, AndroidPurchase purchase) {		
		sPurchaseMap.put(name, purchase);
	}
	

	public static void onSuccessfull(final String sku) {
		// Each result is handed to the game thread before native code is called.
		sPostCallback.postToGameThread(new Runnable() {
			public void run() {
				OnSuccessfull(sku);
			}
		});
	}

	public static void onFail(final String sku, final int errCode) {
		sPostCallback.postToGameThread(new Runnable() {
			public void run() {
				OnFail(sku, errCode);
			}
		});
	}

	public static void onAlreadyPurchased(final String sku) {
		sPostCallback.postToGameThread(new Runnable() {
			public void run() {
				OnAlreadyPurchased(sku);
			}
		});
	}

	public static void responseProductInfo(final String sku, final String price) {
		sPostCallback.postToGameThread(new Runnable() {
			public void run() {
				ResponseProductInfo(sku, price);
			}
		});
	}

	public static void queryPurchaseInfo(final String scheme) {
		if (sPurchase != null) {
			// Provider calls run on the main thread; the runnable reads sPurchase when it runs, so
			// a later init changes which provider handles it.
			sPostCallback.postToMainThread(new Runnable() {
				public void run() {
					sPurchase.queryPurchaseInfo(scheme);
				}
			});
		}
	}
	
	public static void unlock(final Map<String, String> parameters) {
		if (sPurchase != null)
		{
			sPostCallback.postToMainThread(new Runnable() {
				public void run() {
					sPurchase.unlock(parameters);
				}
			});
		}
	}
	
    public static void purchaseCurrency(final Map<String, String> parameters) {
		if (sPurchase != null)
		{
			sPostCallback.postToMainThread(new Runnable() {
				public void run() {
					sPurchase.purchaseCurrency(parameters);
				}
			});
		}
	}
	
	public static boolean isPurchased(String sku) {
		// Answered synchronously on the caller's thread, without posting.
		return sPurchase != null ? sPurchase.isPurchased(sku) : false;
	}

	public static void consume(final String sku) {		
		if (sPurchase != null)
		{
			sPostCallback.postToMainThread(new Runnable() {
				public void run() {
					sPurchase.consume(sku);
				}
			});
		}
	}
	
	public static void toggleDebugPurchase(boolean value) {
		if (sPurchase != null)
		{			
			// Sets the flag only on the active provider; a provider chosen by a later init keeps
			// its own flag.
			sPurchase.toggleDebugPurchase(value);
		}
	}
	
	/**
	 * Implemented in native code and called only from the runnables posted to the game thread.
	 */
	private static native void OnSuccessfull(String sku);
	private static native void OnFail(String sku, int errCode);
	private static native void OnAlreadyPurchased(String sku);
	private static native void ResponseProductInfo(String sku, String price);
}
