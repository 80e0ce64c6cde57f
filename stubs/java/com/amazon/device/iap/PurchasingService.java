/*
 * Stand-in for the Amazon Appstore SDK's in-app purchasing service (com.amazon.device.iap), which
 * no reachable registry serves: only the calls AmazonPurchase makes. It sells the products of its
 * own small catalogue below and answers each request later on the main thread, through the
 * registered PurchasingListener. It answers unpaid: a purchase FAILED (the customer did not buy),
 * unless a test's own call, payNextPurchase(), pays for it; then the customer holds its receipt
 * until the app reports it fulfilled. The receipts the customer holds are kept in a preferences
 * file of the stand-in's own, as the store keeps them across the app's runs.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingService {
    /** sku, price as the store shows it */
    private static final String[][] CATALOGUE = {
        { "gold", "$0.99" },
        { "gems", "$1.99" },
    };

    private static PurchasingListener listener;
    private static SharedPreferences receipts; // sku -> receipt id of what the customer holds
    private static Handler handler;
    private static int paidPurchases;

    private PurchasingService() {}

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
        receipts = context.getSharedPreferences("amazon-iap-stand-in", Context.MODE_PRIVATE);
        handler = new Handler(Looper.getMainLooper());
    }

    /** Test hook: the customer pays for one more purchase. */
    public static void payNextPurchase() {
        paidPurchases++;
    }

    public static RequestId getProductData(Set<String> skus) {
        final Map<String, Product> products = new HashMap<String, Product>();
        for (String sku : skus)
            if (price(sku) != null)
                products.put(sku, new Product(sku, price(sku)));
        handler.post(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products));
            }
        });
        return new RequestId();
    }

    /** Every receipt the customer holds (the stand-in keeps no cursor, so reset makes no difference). */
    public static RequestId getPurchaseUpdates(boolean reset) {
        final List<Receipt> held = new ArrayList<Receipt>();
        for (Map.Entry<String, ?> receipt : receipts.getAll().entrySet())
            held.add(new Receipt((String) receipt.getValue(), receipt.getKey()));
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, held));
            }
        });
        return new RequestId();
    }

    public static RequestId purchase(String sku) {
        final RequestId id = new RequestId();
        Receipt receipt = null;
        PurchaseResponse.RequestStatus status;
        if (price(sku) == null) {
            status = PurchaseResponse.RequestStatus.INVALID_SKU;
        } else if (receipts.contains(sku)) {
            status = PurchaseResponse.RequestStatus.ALREADY_PURCHASED;
        } else if (paidPurchases > 0) {
            paidPurchases--;
            receipt = new Receipt(UUID.randomUUID().toString(), sku);
            receipts.edit().putString(sku, receipt.getReceiptId()).commit();
            status = PurchaseResponse.RequestStatus.SUCCESSFUL;
        } else {
            status = PurchaseResponse.RequestStatus.FAILED;
        }
        final PurchaseResponse response = new PurchaseResponse(id, status, receipt);
        handler.post(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(response);
            }
        });
        return id;
    }

    /** A fulfilled receipt goes back to the store: the customer no longer holds it. */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        for (Map.Entry<String, ?> receipt : receipts.getAll().entrySet())
            if (receipt.getValue().equals(receiptId))
                receipts.edit().remove(receipt.getKey()).commit();
    }

    private static String price(String sku) {
        for (String[] product : CATALOGUE)
            if (product[0].equals(sku))
                return product[1];
        return null;
    }
}
