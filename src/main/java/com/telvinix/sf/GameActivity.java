package com.telvinix.sf;

import android.os.Bundle;

import com.telvinix.PostCallback;
import com.telvinix.alawarservices.WelberexFrameworkWrapper;

/**
 * The launcher activity: the engine's MainActivity, and the services' way to the UI thread and
 * the game thread.
 */
public class GameActivity extends MainActivity implements PostCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WelberexFrameworkWrapper.init(this, this, getString(R.string.welberex_app_id), getString(R.string.welberex_app_signature));
        WelberexFrameworkWrapper.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        WelberexFrameworkWrapper.onStart();
        WelberexFrameworkWrapper.startSession();
    }

    @Override
    protected void onStop() {
        WelberexFrameworkWrapper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        WelberexFrameworkWrapper.onDestroy();
        super.onDestroy();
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
