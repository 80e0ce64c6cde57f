/*
 * Base class for store providers: PurchaseManager calls the public init with the activity and
 * callback, which stores them and then runs the provider's own init. Providers report results
 * through the protected on* and responseProductInfo helpers, which forward to PurchaseManager, and
 * share price stripping and parameter lookup from here.
 */
package com.telvinix.purchase.manager;

import android.app.Activity;
import android.content.Intent;

import com.telvinix.PostCallback;
import com.telvinix.Utils;

import java.util.Map;

public abstract class AndroidPurchase {

	protected static final int CANCEL_ERROR_CODE = -2;
	protected static final int DEFAULT_ERROR_CODE = -1;
	
	/**
	 * Set by the public init before the provider's own init runs, so providers can use them there.
	 */
	protected Activity sActivity;
	protected PostCallback sPostCallback = null;
	/**
	 * Switched by toggleDebugPurchase and read by providers on each call.
	 */
	protected boolean sIsDebug;

	public abstract void unlock(Map<String, String> parameters);
	public abstract boolean isPurchased(String sku);	
	public abstract void consume(String sku);
	public abstract void purchaseCurrency(Map<String, String> parameters);
	/**
	 * Providers without price lookups keep this empty default.
	 */
	public void queryPurchaseInfo(String sku) {}
	
	protected abstract void init(Map<String, String> parameters);
	public abstract void resume();
    public abstract void pause();	
	public abstract void dispose();
	public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);
	
	public void init(Activity activity, PostCallback postCallback, Map<String, String> parameters) {
		sActivity = activity;
		sPostCallback = postCallback;
		init(parameters);
	}
	
	public void toggleDebugPurchase(boolean value) {
		sIsDebug = value;
	}
	
	
	protected void register(String providerName) {
		PurchaseManager.addPurchaseInstance(providerName, this);
	}
	
	
	protected void onSuccessfull(String sku) {
		PurchaseManager.onSuccessfull(sku);
	}
	
	protected void onFail(String sku, int error) {
		PurchaseManager.onFail(sku, error);
	}
	
	protected void onAlreadyPurchased(String sku) {
		PurchaseManager.onAlreadyPurchased(sku);
	}
	
	protected void responseProductInfo(String sku, String price) {
		PurchaseManager.responseProductInfo(sku, price);
	}
	
	/**
	 * The first number of a store's price text, without the currency around it: "$0.99" gives
	 * "0.99". Every provider strips its prices this way.
	 */
	protected static String stripCurrency(String price) {
		// Trailing whitespace after the digits is kept: "0.99 USD" gives "0.99 " with a space. A
		// price with no digit or whitespace does not match, so replaceAll returns it unchanged.
		return price.replaceAll("([^0-9]*)([0-9\\s]+[\\.,]*[0-9\\s]*)(.*)", "$2");
	}
	
	protected String findParameter(Map<String, String> parameters, String key) {
		String result = parameters.get(key);
		// Falls back to the string resource of the same name when the map entry is missing or
		// empty; if both are missing or empty, the IllegalStateException stops init.
		if (result == null || result.length() == 0) {
			result = Utils.getStringResource(sActivity, key);
		}
		
		if (result == null || result.length() == 0) {
			throw new IllegalStateException("Coudn't find proper purchase parameter. Parameter name: " + key);
		}
		
		return result;
	}
}
