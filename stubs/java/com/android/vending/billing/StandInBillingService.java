/*
 * Stand-in for Google Play's in-app billing service, version 3, as the Play Store app hands it to
 * an app that binds it: it sells the products of its own small catalogue below. It answers unpaid:
 * nothing is owned, and the purchase screen its buy intent opens (StandInPurchaseScreen) ends
 * cancelled. Only a test's own call, payNextPurchase(), makes the next purchase paid: the service
 * then records it as owned and the screen hands back its purchase data. The signature that goes
 * with it is empty, since the stand-in holds no signing key, so no purchase from it passes an app's
 * signature check.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** product id, price as the store shows it */
    private static final String[][] CATALOGUE = {
        { "gold", "$0.99" },
        { "gems", "\u20ac1,99" },
        { "android.test.purchased", "$0.00" },
    };

    private final Context context;
    private final Map<String, String> owned = new LinkedHashMap<String, String>(); // product id -> purchase data
    private final Map<String, String> tokens = new LinkedHashMap<String, String>(); // purchase token -> product id
    private int paidPurchases;
    private int orders;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** Test hook: the player pays for the next purchase. */
    public void payNextPurchase() {
        paidPurchases++;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
                if (price(sku) != null)
                    details.add(new JSONObject().put("productId", sku).put("type", type).put("price", price(sku)).toString());
        } catch (JSONException e) {
            return response(ERROR);
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (price(sku) == null)
            return response(ITEM_UNAVAILABLE);
        if (owned.containsKey(sku))
            return response(ITEM_ALREADY_OWNED);
        Intent screen = new Intent(context, StandInPurchaseScreen.class).putExtra("sku", sku);
        orders++;
        if (paidPurchases > 0) {
            paidPurchases--;
            String token = "token." + orders + "." + sku;
            String data;
            try {
                data = new JSONObject().put("orderId", "order." + orders).put("packageName", packageName)
                        .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            } catch (JSONException e) {
                return response(ERROR);
            }
            owned.put(sku, data);
            tokens.put(token, sku);
            screen.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "");
        }
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, orders, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = response(OK);
        ArrayList<String> signatures = new ArrayList<String>();
        for (int i = 0; i < owned.size(); i++)
            signatures.add("");
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        String sku = tokens.remove(purchaseToken);
        if (sku == null)
            return ITEM_NOT_OWNED;
        owned.remove(sku);
        return OK;
    }

    private static String price(String sku) {
        for (String[] product : CATALOGUE)
            if (product[0].equals(sku))
                return product[1];
        return null;
    }

    private static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
