/*
 * Each store operation is a request to the IapPlugin taken in init, tagged with the app id stored
 * there and answered through an anonymous RequestCallback that sees the sku it was made for.
 * Purchase answers go to AndroidPurchase's onSuccessfull, onAlreadyPurchased and onFail, price
 * answers to responseProductInfo, and history, purchase and consume answers keep mOwned current.
 * init must come first, since the other requests use mPlugin and mAppId as it set them.
 */
package com.telvinix.purchase.tstore;

import android.content.Intent;

import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the T store in-app purchase plugin for the app id in the setting tstore_app_id. Each
 * request's answer comes on the main thread to its own callback. The products the player owns are
 * what the store last reported (the purchase history asked for in init, and each purchase).
 */
public final class TStorePurchase extends AndroidPurchase {

	private static final String TAG = "TStorePurchase";
	private static final String PARAMETER_APP_ID = "tstore_app_id";

	public static final TStorePurchase instance = new TStorePurchase();

	private IapPlugin mPlugin;
	private String mAppId;
	// isPurchased reads it on the game thread
	private final Set<String> mOwned = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	private TStorePurchase() {
	}

	@Override
	protected void init(Map<String, String> parameters) {
		mAppId = findParameter(parameters, PARAMETER_APP_ID);
		mPlugin = IapPlugin.getPlugin(sActivity);
		mOwned.clear();
		mPlugin.sendPurchaseHistoryRequest(mAppId, new IapPlugin.RequestCallback() {
			public void onResponse(IapResponse response) {
				// History answers are added to the set, which init cleared just before asking.
				mOwned.addAll(response.getProductIds());
			}

			public void onError(String errorCode, String errorMessage) {
				Log.e(TAG, "Purchase history failed: " + errorCode + " " + errorMessage);
			}
		});
	}

	@Override
	public void unlock(Map<String, String> parameters) {
		if (parameters != null) {
			final String sku = parameters.get("purchaseId");
			mPlugin.sendPaymentRequest(mAppId, sku, new IapPlugin.RequestCallback() {
				public void onResponse(IapResponse response) {
					// Added before the engine is told, so isPurchased is already true when
					// onSuccessfull reports.
					mOwned.add(sku);
					onSuccessfull(sku);
				}

				public void onError(String errorCode, String errorMessage) {
					Log.d(TAG, "Purchase of " + sku + " failed: " + errorCode + " " + errorMessage);
					// The store's error code picks the report: already purchased goes to
					// onAlreadyPurchased, user canceled to onFail with CANCEL_ERROR_CODE, and any
					// other code to onFail with DEFAULT_ERROR_CODE.
					if (IapPlugin.ERROR_ALREADY_PURCHASED.equals(errorCode)) {
						onAlreadyPurchased(sku);
					} else {
						onFail(sku, IapPlugin.ERROR_USER_CANCELED.equals(errorCode) ? CANCEL_ERROR_CODE : DEFAULT_ERROR_CODE);
					}
				}
			});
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
	public void consume(final String sku) {
		// The request is sent whether or not the sku is in mOwned, and the sku leaves the set only
		// when the store confirms; until then, or after an error, isPurchased stays true.
		mPlugin.sendConsumeRequest(mAppId, sku, new IapPlugin.RequestCallback() {
			public void onResponse(IapResponse response) {
				mOwned.remove(sku);
			}

			public void onError(String errorCode, String errorMessage) {
				Log.e(TAG, "Consume of " + sku + " failed: " + errorCode + " " + errorMessage);
			}
		});
	}

	@Override
	public void queryPurchaseInfo(final String sku) {
		mPlugin.sendProductInfoRequest(mAppId, sku, new IapPlugin.RequestCallback() {
			public void onResponse(IapResponse response) {
				responseProductInfo(sku, stripCurrency(response.getPrice()));
			}

			public void onError(String errorCode, String errorMessage) {
				Log.e(TAG, "Product info of " + sku + " failed: " + errorCode + " " + errorMessage);
			}
		});
	}

	@Override
	public void resume() {
	}

	@Override
	public void pause() {
	}

	@Override
	public void dispose() {
		// Guarded because dispose may come before init ever set the plugin.
		if (mPlugin != null) {
			mPlugin.exit();
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
