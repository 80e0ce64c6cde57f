/*
 * Forwards the activity lifecycle to the purchase, Facebook sharing and Welberex services. As
 * their PostCallback, it runs code on the UI thread or queues it on the engine's game thread.
 */
package com.telvinix.sf;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.PostCallback;
import com.telvinix.alawarservices.WelberexFrameworkWrapper;
import com.telvinix.billing.InAppBilling;
import com.telvinix.facebook.DefaultFacebookCallback;
import com.telvinix.facebook.ShareToFacebook;
import com.telvinix.purchase.manager.PurchaseManager;

import java.util.HashMap;

/**
 * The launcher activity: the engine's MainActivity, and the services' way to the UI thread and
 * the game thread.
 */
public class GameActivity extends MainActivity implements PostCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PurchaseManager.init(this, this, getString(R.string.purchase_provider), new HashMap<String, String>());
        ShareToFacebook.start(this, getString(R.string.facebook_app_id), this,
                new DefaultFacebookCallback(this));
        // Comes after start, which gives ShareToFacebook the app id and callback.
        ShareToFacebook.onCreate(savedInstanceState);
        WelberexFrameworkWrapper.init(this, this, getString(R.string.welberex_app_id), getString(R.string.welberex_app_signature));
        WelberexFrameworkWrapper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        InAppBilling.self().onStart(this, this);
        WelberexFrameworkWrapper.onStart();
        // A session is started on every onStart, so each return to the foreground opens one.
        WelberexFrameworkWrapper.startSession();
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchaseManager.resume();
        ShareToFacebook.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PurchaseManager.pause();
        ShareToFacebook.onPause();
    }

    @Override
    protected void onStop() {
        // Services are stopped before super.onStop, the reverse of the super-first order in the
        // start-side callbacks.
        InAppBilling.self().onStop();
        WelberexFrameworkWrapper.onStop();
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ShareToFacebook.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseManager.handleActivityResult(requestCode, resultCode, data);
        ShareToFacebook.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // As in onStop, the services are released before super.onDestroy.
        PurchaseManager.dispose();
        ShareToFacebook.onDestroy();
        WelberexFrameworkWrapper.onDestroy();
        super.onDestroy();
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it.
        runOnUiThread(runnable);
    }

    @Override
    public void postToGameThread(Runnable runnable) {
        // Queued on the same static game thread that GameView hands surface and touch events to.
        MainActivity.gameThread.post(runnable);
    }
}
