package com.telvinix.sf;

import com.telvinix.PostCallback;
import com.telvinix.billing.InAppBilling;

/**
 * The launcher activity: the engine's MainActivity, and the services' way to the UI thread and
 * the game thread.
 */
public class GameActivity extends MainActivity implements PostCallback {

    @Override
    protected void onStart() {
        super.onStart();
        InAppBilling.self().onStart(this, this);
    }

    @Override
    protected void onStop() {
        InAppBilling.self().onStop();
        super.onStop();
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    public void postToGameThread(Runnable runnable) {
        MainActivity.gameThread.post(runnable);
    }
}
