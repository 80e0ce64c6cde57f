/*
 * Each store operation sends a request through the PlayphoneBilling started in init, and the
 * answers come back through the three listener methods, which update mOwned and report to
 * AndroidPurchase's onSuccessfull, onAlreadyPurchased, onFail and responseProductInfo. init must
 * run before unlock, consume or queryPurchaseInfo, since they use mBilling without checking it.
 */
package com.telvinix.purchase.playphone;

import android.content.Intent;

import com.playphone.billing.PlayphoneBilling;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the Playphone store's billing for the game id in the setting playphone_game_id. The store
 * answers on the main thread through this listener. The items the player owns are what the store
 * last reported (the owned items asked for in init, and each purchase).
 */
public final class PlayphonePurchase extends AndroidPurchase implements PlayphoneBilling.Listener {

	private static final String TAG = "PlayphonePurchase";
	private static final String PARAMETER_GAME_ID = "playphone_game_id";

	public static final PlayphonePurchase instance = new PlayphonePurchase();

	private PlayphoneBilling mBilling;
	// isPurchased reads it on the game thread
	private final Set<String> mOwned = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private PlayphonePurchase() {
	}

	@Override
	protected void init(Map<String, String> parameters) {
		// The set is cleared after starting and before asking, so it holds what this start reports
		// plus later purchases.
		mBilling = PlayphoneBilling.start(sActivity, findParameter(parameters, PARAMETER_GAME_ID), this);
		mOwned.clear();
		mBilling.requestOwnedItems();
	}

	@Override
	public void unlock(Map<String, String> parameters) {
		if (parameters != null) {
			mBilling.buy(parameters.get("purchaseId"));
		}
	}

	@Override
	public void purchaseCurrency(Map<String, String> parameters) {
		unlock(parameters);
	}

	@Override
	public boolean isPurchased(String sku) {
		return mOwned.contains(sku);
	}

	@Override
	public void consume(String sku) {
		// The store is asked to consume only a sku this object holds as owned; an unknown sku
		// sends nothing and stays not purchased.
		if (mOwned.remove(sku)) {
			mBilling.consume(sku);
		}
	}

	@Override
	public void queryPurchaseInfo(String sku) {
		mBilling.requestItemPrice(sku);
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void dispose() {
		if (mBilling != null) {
			mBilling.stop();
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onPurchaseResult(String itemId, int result) {
		Log.d(TAG, "Purchase of " + itemId + ": " + result);
		switch (result) {
		case PlayphoneBilling.RESULT_PURCHASED:
			// Added before the engine is told, so isPurchased is already true when onSuccessfull
			// reports.
			mOwned.add(itemId);
			onSuccessfull(itemId);
			break;
		case PlayphoneBilling.RESULT_ALREADY_OWNED:
			onAlreadyPurchased(itemId);
			break;
		case PlayphoneBilling.RESULT_CANCELED:
			onFail(itemId, CANCEL_ERROR_CODE);
			break;
		default:
			onFail(itemId, DEFAULT_ERROR_CODE);
		}
	}

	@Override
	public void onItemPrice(String itemId, String price) {
		responseProductInfo(itemId, stripCurrency(price));
	}

	@Override
	public void onOwnedItems(List<String> itemIds) {
		// Reported items are added to what is there; nothing is removed, so a purchase recorded
		// earlier stays.
		mOwned.addAll(itemIds);
	}
}
