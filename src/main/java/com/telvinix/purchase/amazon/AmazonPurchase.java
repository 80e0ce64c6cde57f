package com.telvinix.purchase.amazon;

import android.content.Intent;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.telvinix.diag.Log;
import com.telvinix.purchase.manager.AndroidPurchase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wraps the Amazon Appstore SDK's PurchasingService. The store answers on the main thread through
 * this listener. The skus the customer holds, with their receipts, are what the store last
 * reported (purchase updates on resume, and each purchase); consume reports the receipt fulfilled.
 */
public final class AmazonPurchase extends AndroidPurchase implements PurchasingListener {

	private static final String TAG = "AmazonPurchase";

	public static final AmazonPurchase instance = new AmazonPurchase();

	// purchase request -> sku, since a failed purchase comes back without a receipt
	private final Map<RequestId, String> mRequests = new HashMap<RequestId, String>();
	// sku -> receipt id; isPurchased reads it on the game thread
	private final Map<String, String> mReceipts = new ConcurrentHashMap<String, String>();

	private AmazonPurchase() {
	}

	@Override
	protected void init(Map<String, String> parameters) {
		mRequests.clear();
		mReceipts.clear();
		PurchasingService.registerListener(sActivity, this);
	}

	@Override
	public void unlock(Map<String, String> parameters) {
		if (parameters != null) {
			String sku = parameters.get("purchaseId");
			mRequests.put(PurchasingService.purchase(sku), sku);
		}
	}

	@Override
	public void purchaseCurrency(Map<String, String> parameters) {
		unlock(parameters);
	}

	@Override
	public boolean isPurchased(String sku) {
		return mReceipts.containsKey(sku);
	}

	@Override
	public void consume(String sku) {
		String receiptId = mReceipts.remove(sku);
		if (receiptId != null) {
			PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
		}
	}

	@Override
	public void queryPurchaseInfo(String sku) {
		PurchasingService.getProductData(Collections.singleton(sku));
	}

	@Override
	public void resume() {
		// The store's advice: ask what the customer holds each time the app comes to the front.
		PurchasingService.getPurchaseUpdates(true);
	}

	@Override
	public void pause() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			for (Product product : response.getProductData().values()) {
				responseProductInfo(product.getSku(), stripCurrency(product.getPrice()));
			}
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		String sku = mRequests.remove(response.getRequestId());
		Log.d(TAG, "Purchase of " + sku + ": " + response.getRequestStatus());
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			mReceipts.put(sku, response.getReceipt().getReceiptId());
			onSuccessfull(sku);
			break;
		case ALREADY_PURCHASED:
			onAlreadyPurchased(sku);
			break;
		case FAILED:
			// Amazon answers FAILED when the customer does not complete the purchase.
			onFail(sku, CANCEL_ERROR_CODE);
			break;
		default:
			onFail(sku, DEFAULT_ERROR_CODE);
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			for (Receipt receipt : response.getReceipts()) {
				mReceipts.put(receipt.getSku(), receipt.getReceiptId());
			}
		}
	}
}
