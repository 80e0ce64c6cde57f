/*
 * The caller builds it with a base64 public key, calls startSetup and waits for a successful setup
 * result. After that, queryInventoryAsync, launchPurchaseFlow and consumeAsync each need setup
 * done and no other operation running, or refusal answers their listener at once. A purchase flow
 * hands off to the store's activity with startIntentSenderForResult, so the caller must pass its
 * activity results to handleActivityResult, which matches them by request code. mService,
 * mSetupDone and mAsyncInProgress are the shared state; the disconnect callback and dispose reset
 * the first two.
 */
package com.telvinix.purchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.telvinix.diag.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3, which it binds by intent. Setup checks
 * that the service supports billing; the operations that answer a listener run one at a time, on
 * the main thread, and answer there: mAsyncInProgress is true from their start until their
 * listener is called (for a purchase, until handleActivityResult has its result). Every purchase
 * is checked against the app's public key, and one that fails the check counts as failed. A
 * purchase flow that fails hands its listener a Purchase that carries only the sku.
 */
public class IabHelper {
	private static final String TAG = "IabHelper";
	/**
	 * Passed to every service call; startSetup asks isBillingSupported for this version and treats
	 * any answer but 0 as no billing.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";

	/**
	 * Package-private because IabResult.isSuccess compares against it; any other code, including
	 * the negative ones below, makes a failure.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// IabHelper's own errors
	private static final int IABHELPER_ERROR = -1000;
	/**
	 * Negative like IABHELPER_ERROR, so a result carrying it is a failure; it marks a purchase
	 * whose signature did not pass verify.
	 */
	private static final int IABHELPER_VERIFICATION_FAILED = -1003;

	/**
	 * True only after the service answered isBillingSupported with 0; the disconnect callback and
	 * dispose set it back, and refusal rejects every operation while it is false.
	 */
	boolean mSetupDone = false;
	/**
	 * Set when an operation starts and cleared just before its listener runs, so a listener may
	 * start the next operation.
	 */
	boolean mAsyncInProgress = false;

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Bound to the main looper, so the inventory and consume work posted here runs on the main
	 * thread and is never called from within queryInventoryAsync or consumeAsync themselves.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// the purchase flow waiting for its activity result
	private int mRequestCode;
	/**
	 * Kept so handleActivityResult can name the sku in the Purchase it hands back when the flow
	 * fails.
	 */
	private String mPurchasingSku;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String publicKey) {
		mContext = context.getApplicationContext();
		mPublicKey = publicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				// Starts as billing unavailable, so a null binder reports that code; a
				// RemoteException below replaces it with IABHELPER_ERROR.
				int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
				try {
					if (mService != null) {
						response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					}
				} catch (RemoteException e) {
					response = IABHELPER_ERROR;
				}
				// Only response 0 marks setup done: a service answering 3 leaves mSetupDone false
				// and the listener gets a failure with code 3.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response,
						mSetupDone ? "Setup successful." : "In-app billing v3 is not available."));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// Dropping the service and the setup flag makes refusal turn down later operations
				// until a new startSetup connects.
				mService = null;
				mSetupDone = false;
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// When bindService returns false the listener is answered at once, and mServiceConn is
		// cleared so dispose does not unbind a connection that was never bound.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		// Only a connection that bindService accepted is unbound; after a failed bind or an
		// earlier dispose the field is null.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
		}
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
		// Clearing the listener makes handleActivityResult ignore a purchase result that arrives
		// after dispose.
		mPurchaseListener = null;
	}

	/** Owned purchases and their skus' details. */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		// Details are asked with no extra skus, so only the owned skus get them.
		queryInventoryAsync(true, null, listener);
	}

	/** Owned purchases and, if querySkuDetails, the details of the owned skus and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// A refused query answers its listener at once, on the calling thread, with a null
		// inventory, and leaves mAsyncInProgress as it was.
		IabResult refused = refusal("query inventory");
		if (refused != null) {
			listener.onQueryInventoryFinished(refused, null);
			return;
		}
		// Set before posting, so an operation started before the posted work runs is refused.
		mAsyncInProgress = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
					// Details are asked only after the purchases query succeeded, since
					// querySkuDetails starts from the owned skus it found.
					if (result.isSuccess() && querySkuDetails) {
						result = querySkuDetails(inventory, moreSkus);
					}
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_ERROR, "Remote exception while refreshing inventory.");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_ERROR, "Error parsing JSON response while refreshing inventory.");
				}
				// Cleared before the listener runs so the listener can chain, say, consumeAsync; a
				// failed query passes a null inventory.
				mAsyncInProgress = false;
				listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		// The sku-only Purchase that every failure path of the flow hands the listener, refusal
		// included.
		Purchase attempt = new Purchase(sku, null, null);
		IabResult refused = refusal("launch purchase flow");
		if (refused != null) {
			listener.onIabPurchaseFinished(refused, attempt);
			return;
		}
		try {
			logDebug("Constructing buy intent for " + sku);
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			// A non-zero code ends the flow before any pending state is set, so nothing waits for
			// an activity result.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), attempt);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// The pending state is stored before the intent is sent so that the result can be
			// matched by request code in handleActivityResult.
			mAsyncInProgress = true;
			mRequestCode = requestCode;
			mPurchasingSku = sku;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Sending failed after the state was set, so failPurchaseFlow clears it; a
			// RemoteException from getBuyIntent comes before any state was set.
			failPurchaseFlow(listener, attempt, "Failed to send the buy intent.");
		} catch (RemoteException e) {
			failPurchaseFlow(listener, attempt, "Remote exception while starting the purchase flow.");
		}
	}

	/** Finishes the purchase flow waiting for this request code; other results are not its own. */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result with another request code, or one arriving when no flow waits, is left for the
		// caller to handle.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		Purchase attempt = new Purchase(mPurchasingSku, null, null);
		// The waiting state is cleared before any listener call, so a second result with the same
		// code is ignored and the listener may launch another flow.
		mPurchaseListener = null;
		mAsyncInProgress = false;

		// A missing Intent counts as IABHELPER_ERROR, a missing RESPONSE_CODE extra as success:
		// RESULT_OK with null data gives code -1000 and the "Problem purchasing item." failure.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		// Cancellation is checked first, so a canceled flow reports code 1 whatever the extras
		// say.
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), attempt);
			return;
		}
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), attempt);
			return;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		try {
			// A signature that fails the check gives null and the flow fails with -1003, handing
			// back the sku-only attempt rather than the store's data.
			Purchase purchase = verifiedPurchase(purchaseData, signature);
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + mPurchasingSku), attempt);
				return;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to parse purchase data."), attempt);
		}
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		IabResult refused = refusal("consume");
		if (refused != null) {
			listener.onConsumeFinished(purchase, refused);
			return;
		}
		mAsyncInProgress = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				IabResult result;
				try {
					// Consumption goes by the purchase's token, which only a Purchase built from
					// store data carries.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ")
							+ purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_ERROR, "Remote exception while consuming sku " + purchase.getSku());
				}
				mAsyncInProgress = false;
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** Why an operation can't start now, or null if it can. */
	private IabResult refusal(String operation) {
		// Setup is checked before the in-progress flag, so before setup the message always names
		// setup.
		if (!mSetupDone) {
			return new IabResult(IABHELPER_ERROR, "Can't " + operation + ": in-app billing is not set up.");
		}
		if (mAsyncInProgress) {
			return new IabResult(IABHELPER_ERROR, "Can't " + operation + ": another operation is in progress.");
		}
		return null;
	}

	private void failPurchaseFlow(OnIabPurchaseFinishedListener listener, Purchase attempt, String message) {
		// Undoes what launchPurchaseFlow set, so the next operation is not refused and no listener
		// is left waiting for a result.
		mAsyncInProgress = false;
		mPurchaseListener = null;
		listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, message), attempt);
	}

	private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException {
		String continuationToken = null;
		// Each reply may carry a continuation token; the loop asks again with it until the service
		// returns none, collecting every page into the same inventory.
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory (querying owned items).");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signatures are paired by position in the two lists; a purchase failing the
			// check is logged and left out without failing the query.
			for (int i = 0; i < purchaseData.size(); i++) {
				Purchase purchase = verifiedPurchase(purchaseData.get(i), signatures.get(i));
				if (purchase != null) {
					// Keyed by sku, so a later entry for the same sku replaces an earlier one.
					inventory.mPurchaseMap.put(purchase.getSku(), purchase);
				} else {
					Log.w(TAG, "Owned purchase failed the signature check, left out: " + purchaseData.get(i));
				}
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
		// Owned skus come first, then each of moreSkus not already there: owned [a] with moreSkus
		// [a, b] asks for [a, b].
		ArrayList<String> skus = new ArrayList<String>(inventory.mPurchaseMap.keySet());
		if (moreSkus != null) {
			for (String sku : moreSkus) {
				if (!skus.contains(sku)) {
					skus.add(sku);
				}
			}
		}
		// With nothing to ask for, the service is not called and the query still succeeds.
		if (skus.isEmpty()) {
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "No skus to ask details for.");
		}
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
		int response = details.getInt(RESPONSE_CODE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying prices of items).");
		}
		// A malformed entry throws JSONException, which queryInventoryAsync turns into an
		// IABHELPER_ERROR result.
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			SkuDetails skuDetails = new SkuDetails(json);
			inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** The purchase in purchaseData if its signature passes the check with the public key, else null. */
	private Purchase verifiedPurchase(String purchaseData, String signature) throws JSONException {
		if (!verify(purchaseData, signature)) {
			return null;
		}
		// The Purchase keeps the signed JSON text as it came, next to the productId and
		// purchaseToken read from it.
		JSONObject json = new JSONObject(purchaseData);
		return new Purchase(json.getString("productId"), json.getString("purchaseToken"), purchaseData);
	}

	/** SHA1withRSA over the data. A key or signature that is not one fails the check. */
	private boolean verify(String signedData, String signature) {
		try {
			// The key is decoded and parsed on every call; any exception from decoding, parsing or
			// verifying, a null purchaseData included, ends in false.
			Signature check = Signature.getInstance("SHA1withRSA");
			check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
			check.update(signedData.getBytes("UTF-8"));
			return check.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
