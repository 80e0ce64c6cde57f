/*
 * Drives in-app purchases through the Android Market billing service as a single shared instance.
 * onStart binds the service, and BillingServiceConnection stores the binder and asks whether
 * billing is supported; these flags gate requestPurchase. Requests are sent on the main thread via
 * PostCallback, and the REQUEST_ID of each accepted request is tracked per item so later
 * onResponseCode calls can be mapped back to an item. Outcomes reach the game as integer events
 * posted to the game thread and delivered to the native onPurchaseEvent. onStart must come before
 * any request, because bundles and connectivity checks read the stored Activity.
 */
package com.telvinix.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {

	/**
	 * Shared source of NONCE values for purchase-information requests.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	private static final String TAG = "TelvinixInAppBilling";

	//
	// Instance
	//

	private static InAppBilling self = new InAppBilling();

	public static InAppBilling self() {
		return self;
	}

	private Activity activity;

	private PostCallback billingCallback;

	private IMarketBillingService marketService;

	private BillingServiceConnection connection;

	/**
	 * Event codes passed to the native onPurchaseEvent: 0 cancel, 1 error, 2 purchase, 3 refund.
	 */
	private final int PURCHASE_EVENT_CANCEL = 0;

	private final int PURCHASE_EVENT_ERROR = 1;

	private final int PURCHASE_EVENT_PURCHASE = 2;

	private final int PURCHASE_EVENT_REFUND = 3;

	private boolean billingSupported = false; // initially we say billing isn't
												// supported. We ask the
												// BillingService

	// pending request ids per item
	private HashMap<String, ArrayList<Long>> itemsPurchaseRequests = new HashMap<String, ArrayList<Long>>();

	/**
	 * Set from the result of bindService in onStart; false means the bind was refused.
	 */
	private boolean serviceAvailable = false;

	private InAppBilling() {
	}

	/**
	 * The flag getters and setters synchronize on this instance, so reads see the latest value
	 * written by the connection callbacks.
	 */
	public boolean isBillingSupported() {
		synchronized (this) {
			return billingSupported;
		}
	}

	public boolean isServiceAvailable() {
		synchronized (this) {
			return serviceAvailable;
		}
	}

	public boolean isServiceConnected() {
		synchronized (this) {
			return marketService != null;
		}
	}

	/**
	 * Asks the service for details of a notified item. A thrown exception or a non-OK
	 * RESPONSE_CODE posts an error event, while an accepted request is recorded under the item so
	 * onResponseCode can resolve it. Nothing happens when the service is not connected.
	 */
	public void onInAppNotify(String itemId) {
		if (isServiceConnected()) {
			Bundle request = makeBillingRequestBundle("GET_PURCHASE_INFORMATION");
			request.putLong("NONCE", RANDOM.nextLong());
			request.putStringArray("NOTIFY_IDS", new String[] { itemId });
			Bundle response = null;
			try {
				response = marketService.sendBillingRequest(request);
			} catch (Exception e) {
				postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
				return;
			}

			int responseCode = response.getInt("RESPONSE_CODE");
			if (responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
				postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
			} else {

				long requestId = response.getLong("REQUEST_ID");
				addRequest(itemId, requestId);
			}
		}
	}

	/**
	 * Parses the signed JSON and posts one event per entry in its orders array: PURCHASED,
	 * REFUNDED and CANCELED map to their own events, and any other state maps to error.
	 * Unparseable data posts nothing, a missing orders array gives zero iterations, and a
	 * malformed order stops the loop, so the orders after it get no event.
	 */
	public void onPurchaseStateChanged(String signedData, @SuppressWarnings("unused") String signature) {
		if (null != signedData) {
			JSONArray jTransactionsArray = null;
			int numTransactions = 0;
			try {
				JSONObject jObject = new JSONObject(signedData);
				jTransactionsArray = jObject.optJSONArray("orders");
				if (null != jTransactionsArray) {
					numTransactions = jTransactionsArray.length();
				}
			} catch (JSONException e) {
				return;
			}

			for (int i = 0; i < numTransactions; i++) {
				try {
					JSONObject jElement = jTransactionsArray.getJSONObject(i);
					int response = jElement.getInt("purchaseState");
					MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(response);
					String productId = jElement.getString("productId");
					if (purchaseState == MarketConstants.PurchaseState.PURCHASED) {
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_PURCHASE);
					} else if (purchaseState == MarketConstants.PurchaseState.REFUNDED) {
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_REFUND);
					} else if (purchaseState == MarketConstants.PurchaseState.CANCELED) {
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_CANCEL);
					} else {
						postPurchaseEventToGameThread(productId, PURCHASE_EVENT_ERROR);
					}
				} catch (JSONException e) {
					return;
				}
			}
		}
	}

	/**
	 * Only request ids recorded by addRequest are handled, and others are ignored. A RESULT_OK
	 * code posts no event, while any other code posts an error; in both cases the id is removed
	 * from tracking.
	 */
	public void onResponseCode(long requestId, int responseCodeIndex) {
		String itemId = getItemByRequestId(requestId);
		if (itemId != null) {
			if (responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
				postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
			}
			removeRequest(itemId, requestId);
		}
	}

	/**
	 * Returns true when the request was queued, not when the purchase succeeded, and the result
	 * arrives later as a posted event. All four checks must pass; otherwise false is returned and
	 * nothing is queued.
	 */
	public boolean requestPurchase(final String itemId) {
		boolean success = false;
		if (isServiceAvailable() && isServiceConnected() && isBillingSupported() && isOnline()) {
			billingCallback.postToMainThread(new Runnable() {

				@Override
				public void run() {
					Bundle request = makeBillingRequestBundle("REQUEST_PURCHASE");
					request.putString("ITEM_ID", itemId);

					Bundle response = null;
					try {
						response = marketService.sendBillingRequest(request);
					} catch (Exception e) {
						postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
						return;
					}

					int result = response.getInt("RESPONSE_CODE");
					if (result != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
						postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
					} else {
						try {
							PendingIntent pintent = response.getParcelable("PURCHASE_INTENT");
							// Launches the purchase UI from the returned PendingIntent; the
							// request id is recorded only after the launch succeeds.
							activity.startIntentSender(pintent.getIntentSender(), new Intent(), 0, 0, 0);
						} catch (IntentSender.SendIntentException e) {
							postPurchaseEventToGameThread(itemId, PURCHASE_EVENT_ERROR);
							return;
						}

						long requestId = response.getLong("REQUEST_ID");
						addRequest(itemId, requestId);
					}
				}
			});
			success = true;
		}
		return success;
	}

	/**
	 * Sends RESTORE_TRANSACTIONS on the main thread; any failure is swallowed and posts no event.
	 */
	public void restoreTransactions() {
		billingCallback.postToMainThread(new Runnable() {

			@Override
			public void run() {
				try {
					long mNonce = new SecureRandom().nextLong();
					Bundle request = makeBillingRequestBundle("RESTORE_TRANSACTIONS");
					request.putLong("NONCE", mNonce);
					marketService.sendBillingRequest(request);
				} catch (Exception e) {

				}
			}
		});
	}

	/**
	 * Always returns true at once; the CONFIRM_NOTIFICATIONS request runs later on the main
	 * thread, and its failures are ignored.
	 */
	public boolean sendPurchaseDelivered(final String itemId) {
		billingCallback.postToMainThread(new Runnable() {

			@Override
			public void run() {
				Bundle request = makeBillingRequestBundle("CONFIRM_NOTIFICATIONS");

				request.putStringArray("NOTIFY_IDS", new String[] { itemId });

				try {
					marketService.sendBillingRequest(request);
				} catch (Exception e) {
				}
			}
		});
		return true;
	}

	public void setBillingSupported(boolean billingSupported) {
		synchronized (this) {
			this.billingSupported = billingSupported;
		}
	}

	public void setMarketService(IMarketBillingService marketService) {
		synchronized (this) {
			this.marketService = marketService;
		}
	}

	public void setServiceAvailable(boolean serviceAvailable) {
		synchronized (this) {
			this.serviceAvailable = serviceAvailable;
		}
	}

	/**
	 * Creates the list the first time an item is seen; a request id already listed for that item
	 * is logged and not added again.
	 */
	private void addRequest(String itemId, Long requestId) {
		if (!itemsPurchaseRequests.containsKey(itemId)) {
			itemsPurchaseRequests.put(itemId, new ArrayList<Long>());
		}
		ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
		if (requests.contains(requestId)) {
			Log.e(TAG, "Duplicate requests. Item: " + itemId + "  request: " + requestId.toString());
		} else {
			requests.add(requestId);
		}
	}

	/**
	 * Scans every item's list and returns the first owner found, or null; for example, with
	 * {coins: [7, 9]}, id 9 returns coins.
	 */
	private String getItemByRequestId(Long requestId) {
		String item = null;
		for (Map.Entry<String, ArrayList<Long>> inapp : itemsPurchaseRequests.entrySet()) {
			for (Long request : inapp.getValue()) {
				if (request.equals(requestId)) {
					item = inapp.getKey();
					break;
				}
			}
			if (item != null) {
				break;
			}
		}
		return item;
	}

	private Bundle makeBillingRequestBundle(String request) {
		Bundle bundle = new Bundle();
		bundle.putString("BILLING_REQUEST", request);
		bundle.putInt("API_VERSION", 1);
		// Reads the Activity, so onStart must have run before any request is built.
		bundle.putString("PACKAGE_NAME", activity.getPackageName());
		return bundle;
	}

	/**
	 * Events are dropped when no callback is set; otherwise onPurchaseEvent runs on the game
	 * thread.
	 */
	private void postPurchaseEventToGameThread(final String itemId, final int event) {
		if (billingCallback != null) {
			billingCallback.postToGameThread(new Runnable() {

				@Override
				public void run() {
					onPurchaseEvent(itemId, event);
				}
			});
		}
	}

	private void removeRequest(String itemId, Long requestId) {
		boolean removed = false;
		if (itemsPurchaseRequests.containsKey(itemId)) {
			ArrayList<Long> requests = itemsPurchaseRequests.get(itemId);
			if (requests.contains(requestId)) {
				// requestId is a Long, so remove(Object) deletes the matching value rather than
				// the element at that index.
				requests.remove(requestId);
				removed = true;
			}
		}
		if (removed == false) {
			Log.e(TAG, "Request not found. Item: " + itemId + "  request: " + requestId.toString());

		}
	}

	/**
	 * Stores the callback and Activity, binds the billing service, and publishes this instance
	 * through BillingReceiver.billing. The connection's callbacks later set the service and
	 * billing-supported flags.
	 */
	public void onStart(PostCallback billingCallback, Activity activity) {
		this.billingCallback = billingCallback;
		this.activity = activity;
		// Android service initialization
		connection = new BillingServiceConnection();
		boolean success = activity.bindService(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), connection,
				Context.BIND_AUTO_CREATE);
		setServiceAvailable(success);
		BillingReceiver.billing = this;
	}

	/**
	 * Unbinds using the connection created by onStart and clears the BillingReceiver reference.
	 */
	public void onStop() {
		activity.unbindService(connection);
		BillingReceiver.billing = null;
	}

	private static native void onPurchaseEvent(String itemId, int event);

	public static native boolean isItemPurchased(String itemId, String signature);

	/**
	 * A network that is still connecting counts as online; no active network means offline.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private final class BillingServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// If the conversion yields no service, billing is marked unsupported. Otherwise a
			// CHECK_BILLING_SUPPORTED request decides, and only RESULT_OK marks it supported.
			setMarketService(IMarketBillingService.Stub.asInterface(service));
			if (marketService == null) {
				setBillingSupported(false);
			} else {
				// Check if billing is supported.
				Bundle request = InAppBilling.this.makeBillingRequestBundle("CHECK_BILLING_SUPPORTED");
				Bundle bundle = null;
				try {
					bundle = marketService.sendBillingRequest(request);
				} catch (Exception e) {
					setBillingSupported(false);
					return;
				}
				int responseCode = bundle.getInt("RESPONSE_CODE");

				if (responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
					setBillingSupported(true);
				} else {
					setBillingSupported(false);
				}

				// End of Android service initialization
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing the service makes isServiceConnected false, so requestPurchase refuses new
			// purchases until the service connects again.
			setMarketService(null);
		}

	}

}
