// Stand-in for the legacy Market billing service (the Market app's
// "com.android.vending.billing.MarketBillingService.BIND" service). It answers the requests the
// app sends and sends its notifications back to the requesting package as broadcasts
// (IN_APP_NOTIFY, RESPONSE_CODE, PURCHASE_STATE_CHANGED). Nobody pays here: a purchase ends with
// the user-cancelled response code, and it holds no paid order unless a test records one
// (recordOrder). It has no signing key, so its signed data carries an empty signature.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
    private static final String ACTION_CHECKOUT = "com.android.vending.billing.PURCHASE";
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_DEVELOPER_ERROR = 5;

    private final List<JSONObject> orders = new ArrayList<JSONObject>();
    private long lastId;

    private final IMarketBillingService.Stub binder = new IMarketBillingService.Stub() {
        @Override
        public Bundle sendBillingRequest(Bundle request) {
            return answer(request);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A test's own call: records an order of packageName for productId in the service's purchase
     * state (0 purchased, 1 canceled, 2 refunded) and notifies the package. Returns the
     * notification id.
     */
    public synchronized String recordOrder(String packageName, String productId, int purchaseState) {
        long id = ++lastId;
        JSONObject order = new JSONObject();
        try {
            order.put("notificationId", "n" + id).put("orderId", "order" + id)
                    .put("packageName", packageName).put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", purchaseState);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        orders.add(order);
        sendBroadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").setPackage(packageName)
                .putExtra("notification_id", "n" + id));
        return "n" + id;
    }

    private synchronized Bundle answer(Bundle request) {
        String type = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        if ("CHECK_BILLING_SUPPORTED".equals(type))
            return response;
        long requestId = ++lastId;
        int result = RESULT_OK;
        if ("REQUEST_PURCHASE".equals(type)) {
            Intent checkout = new Intent(ACTION_CHECKOUT).putExtra("ITEM_ID", request.getString("ITEM_ID"))
                    .putExtra("REQUEST_ID", requestId);
            response.putParcelable("PURCHASE_INTENT",
                    PendingIntent.getActivity(this, (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
            result = RESULT_USER_CANCELED; // nobody completes the checkout here
        } else if ("GET_PURCHASE_INFORMATION".equals(type)) {
            sendOrders(packageName, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
        } else if ("RESTORE_TRANSACTIONS".equals(type)) {
            sendOrders(packageName, request.getLong("NONCE"), null);
        } else if ("CONFIRM_NOTIFICATIONS".equals(type)) {
            for (String id : request.getStringArray("NOTIFY_IDS"))
                if (!holds(packageName, id))
                    result = RESULT_DEVELOPER_ERROR;
        } else {
            response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return response;
        }
        response.putLong("REQUEST_ID", requestId);
        sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                .putExtra("request_id", requestId).putExtra("response_code", result));
        return response;
    }

    /** Sends the package's orders (those with one of notifyIds, or all if null) as signed data. */
    private void sendOrders(String packageName, long nonce, String[] notifyIds) {
        JSONArray list = new JSONArray();
        for (JSONObject order : orders)
            if (packageName.equals(order.optString("packageName"))
                    && (notifyIds == null || Arrays.asList(notifyIds).contains(order.optString("notificationId"))))
                list.put(order);
        String signedData;
        try {
            signedData = new JSONObject().put("nonce", nonce).put("orders", list).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                .putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", ""));
    }

    private boolean holds(String packageName, String notificationId) {
        for (JSONObject order : orders)
            if (packageName.equals(order.optString("packageName"))
                    && notificationId.equals(order.optString("notificationId")))
                return true;
        return false;
    }
}
