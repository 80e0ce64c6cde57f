package com.telvinix.sf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;
import com.android.vending.billing.MarketBillingService;
import com.telvinix.billing.InAppBilling;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BillingTest extends EngineTestBase {
    /**
     * Prefix of the Market billing broadcast actions, e.g. V + "IN_APP_NOTIFY" for a notification.
     */
    private static final String V = "com.android.vending.billing.";

    /**
     * FutureTask.get rethrows the call's exception inside an ExecutionException and throws
     * TimeoutException after ten seconds, so a stuck game thread fails the test instead of hanging
     * it.
     */
    private static <T> T onGameThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        MainActivity.gameThread.post(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Returns InAppBilling's verdict on the request, false when it refuses one.
     */
    private static boolean requestPurchase(final String sku) throws Exception {
        return onGameThread(() -> InAppBilling.self().requestPurchase(sku));
    }

    /**
     * setPackage makes the broadcast reach only this app's receivers; idling the main looper then
     * delivers it before the caller looks at the log.
     */
    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchaseCancelledPaidRefundedAndRestoredReachTheEngine() throws Exception {
        MarketBillingService market = AppRun.handMarketToBind();
        start();
        // Lets the bind's connection callback run so isBillingSupported sees the connected
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(InAppBilling.self().isBillingSupported());
        assertTrue(requestPurchase("sku1"));
        awaitEngine("onPurchaseEvent(sku1, 1)");
        // The checkout screen started for the request carries the sku as ITEM_ID.
        Intent checkout = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("sku1", checkout.getStringExtra("ITEM_ID"));
        market.recordOrder(activity.getPackageName(), "sku2", 0);
        awaitEngine("onPurchaseEvent(sku2, 2)");
        market.recordOrder(activity.getPackageName(), "sku3", 2);
        awaitEngine("onPurchaseEvent(sku3, 3)");
        // Clears the log so the two awaits below can only match events the restore produces, not
        // the ones already logged for sku2 and sku3.
        ShadowLog.clear();
        onGameThread(() -> { InAppBilling.self().restoreTransactions(); return null; });
        awaitEngine("onPurchaseEvent(sku2, 2)");
        awaitEngine("onPurchaseEvent(sku3, 3)");
    }

    @Test
    public void requestRefusedWhileUnsupportedOrOfflineAndNotificationsDroppedWhileStopped() throws Exception {
        start(); // nothing serves the bind: billing unsupported
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(requestPurchase("sku1"));
        AppRun.handMarketToBind();
        // Pausing and stopping must release the billing bind: exactly one connection is unbound,
        // and the sku5 broadcast sent while stopped must never reach the engine.
        controller.pause().stop();
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
        broadcast(new Intent(V + "PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", "{\"orders\":[{\"productId\":\"sku5\",\"purchaseState\":0}]}"));
        // The restart binds again, and handMarketToBind above now serves it.
        controller.restart().resume(); // binds again, now served
        shadowOf(Looper.getMainLooper()).idle();
        // Lets anything the dropped notification might have queued on the game thread run, so the
        // check below can't pass too early.
        syncGameThread();
        assertFalse(engineSaid("onPurchaseEvent"));
        assertTrue(InAppBilling.self().isBillingSupported());
        // No active network: the request is refused even though billing is supported.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(requestPurchase("sku1"));
    }

    @Test
    public void duplicateRequestIdIsKeptOnceAndAnUnknownOneIgnored() throws Exception {
        start();
        // Every request gets id 7, so both notifications for n1 below end up with the same request
        // id.
        InAppBilling.self().setMarketService(new IMarketBillingService.Stub() { // answers every request with id 7
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                Bundle response = new Bundle();
                response.putLong("REQUEST_ID", 7);
                return response;
            }
        });
        broadcast(new Intent(V + "IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        broadcast(new Intent(V + "IN_APP_NOTIFY").putExtra("notification_id", "n1"));
        // The second notification is logged as a duplicate and, the log being cleared before each
        // test, is the first entry under that tag.
        assertEquals("Duplicate requests. Item: n1  request: 7", ShadowLog.getLogsForTag("TelvinixInAppBilling").get(0).msg);
        // Response code 6 for request 7 reaches the engine as onPurchaseEvent(n1, 1).
        Intent error = new Intent(V + "RESPONSE_CODE").putExtra("request_id", 7L).putExtra("response_code", 6);
        broadcast(error);
        awaitEngine("onPurchaseEvent(n1, 1)");
        ShadowLog.clear();
        broadcast(error); // request 7 is answered: unknown now
        syncGameThread();
        assertFalse(engineSaid("onPurchaseEvent"));
    }

    @Test
    public void signedDataNotJsonIsDroppedAndAnUnknownStateIsAnError() throws Exception {
        start();
        Intent changed = new Intent(V + "PURCHASE_STATE_CHANGED");
        // Signed data that isn't JSON produces no engine event; the putExtra below replaces this
        // extra on the same intent.
        broadcast(changed.putExtra("inapp_signed_data", "not json"));
        syncGameThread();
        assertFalse(engineSaid("onPurchaseEvent"));
        broadcast(changed.putExtra("inapp_signed_data", "{\"orders\":[{\"productId\":\"sku9\",\"purchaseState\":7}]}"));
        awaitEngine("onPurchaseEvent(sku9, 1)");
    }
}
