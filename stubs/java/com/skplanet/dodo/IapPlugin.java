/*
 * Stand-in for the T store in-app purchase SDK's plugin, which no reachable registry serves: only
 * the calls TStorePurchase makes, in a shape of its own (no published API is copied). It sells the
 * products of its own small catalogue below and answers each request later on the main thread,
 * through the request's callback. It answers unpaid: the player cancels the payment screen, unless
 * a test's own call, payNextPurchase(), pays for the next purchase. What the player owns is kept
 * per app id in a preferences file of the stand-in's own, as the store keeps it across runs.
 */
package com.skplanet.dodo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class IapPlugin {
    public static final String ERROR_USER_CANCELED = "9100";
    public static final String ERROR_ALREADY_PURCHASED = "9200";
    public static final String ERROR_UNKNOWN_PRODUCT = "9300";
    public static final String ERROR_NOT_PURCHASED = "9400";

    /** product id, price as the store shows it */
    private static final String[][] CATALOGUE = {
        { "gold", "1100\uc6d0" },
        { "gems", "2200\uc6d0" },
    };

    private static int paidPurchases;

    /** The answer to a request: onResponse, or onError with one of the ERROR_ codes. */
    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String errorCode, String errorMessage);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private IapPlugin(Context context) {
        this.context = context.getApplicationContext();
    }

    public static IapPlugin getPlugin(Context context) {
        return new IapPlugin(context);
    }

    /** Test hook: the player pays for one more purchase. */
    public static void payNextPurchase() {
        paidPurchases++;
    }

    public void sendPaymentRequest(String appId, String productId, RequestCallback callback) {
        if (price(productId) == null) {
            error(callback, ERROR_UNKNOWN_PRODUCT, "No such product: " + productId);
        } else if (owned(appId).contains(productId)) {
            error(callback, ERROR_ALREADY_PURCHASED, "Already purchased: " + productId);
        } else if (paidPurchases > 0) {
            paidPurchases--;
            owned(appId).edit().putBoolean(productId, true).commit();
            respond(callback, new IapResponse(Collections.singletonList(productId), null));
        } else {
            error(callback, ERROR_USER_CANCELED, "The player canceled the payment.");
        }
    }

    public void sendProductInfoRequest(String appId, String productId, RequestCallback callback) {
        if (price(productId) == null)
            error(callback, ERROR_UNKNOWN_PRODUCT, "No such product: " + productId);
        else
            respond(callback, new IapResponse(Collections.singletonList(productId), price(productId)));
    }

    public void sendPurchaseHistoryRequest(String appId, RequestCallback callback) {
        respond(callback, new IapResponse(new ArrayList<String>(owned(appId).getAll().keySet()), null));
    }

    /** Gives a consumable back: the player no longer owns it. */
    public void sendConsumeRequest(String appId, String productId, RequestCallback callback) {
        if (!owned(appId).contains(productId)) {
            error(callback, ERROR_NOT_PURCHASED, "Not purchased: " + productId);
        } else {
            owned(appId).edit().remove(productId).commit();
            respond(callback, new IapResponse(Collections.singletonList(productId), null));
        }
    }

    /** Ends the plugin: answers not yet given are dropped. */
    public void exit() {
        handler.removeCallbacksAndMessages(null);
    }

    private SharedPreferences owned(String appId) {
        return context.getSharedPreferences("tstore-iap-stand-in." + appId, Context.MODE_PRIVATE);
    }

    private void respond(final RequestCallback callback, final IapResponse response) {
        handler.post(new Runnable() {
            public void run() {
                callback.onResponse(response);
            }
        });
    }

    private void error(final RequestCallback callback, final String code, final String message) {
        handler.post(new Runnable() {
            public void run() {
                callback.onError(code, message);
            }
        });
    }

    private static String price(String productId) {
        for (String[] product : CATALOGUE)
            if (product[0].equals(productId))
                return product[1];
        return null;
    }
}
