package com.telvinix.sf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.android.vending.billing.MarketBillingService;
import com.android.vending.billing.StandInBillingService;
import com.welberex.server.OfferServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start command (not part of the test suite): hands the billing stand-ins to the
 * app's binds and starts the ad/offer server stand-in, starts the launcher activity as Android
 * would, hands it an 800x480 surface, lets the engine stand-in run frames, gives it a touch, a key,
 * a new surface size and a pause, then prints what the engine stand-in was told.
 */
public class AppRun extends EngineTestBase {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        handMarketToBind();
        // the ad/offer server stand-in, at the address of the app's setting
        OfferServer.start(app.getString(R.string.welberex_server_url));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StandInBillingService"), new StandInBillingService(app));
        start();
        long now = SystemClock.uptimeMillis();
        gameView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 240, 0));
        gameView(activity).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 400, 240, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        holder(activity).emitSurfaceChanged(android.graphics.PixelFormat.RGBA_8888, 1024, 600);
        awaitEngine("onRenderRectChanged(1024, 600)");
        Thread.sleep(500);
        controller.pause();
        controller.resume();
        awaitEngine("resume()");
        MainActivity.gameThread.requestExit();
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println(item.tag + ": " + item.msg);
    }

    /** Hands the Market billing stand-in to InAppBilling's bind, as the Market app would serve it. */
    static MarketBillingService handMarketToBind() {
        MarketBillingService market = Robolectric.setupService(MarketBillingService.class);
        shadowOf(market.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", MarketBillingService.class.getName()), market.onBind(null));
        return market;
    }
}
