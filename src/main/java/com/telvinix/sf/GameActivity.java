package com.telvinix.sf;

import android.content.Intent;
import android.os.Bundle;

import com.telvinix.PostCallback;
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        PurchaseManager.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        PurchaseManager.pause();
    }

    @Override
    protected void onDestroy() {
        PurchaseManager.dispose();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseManager.handleActivityResult(requestCode, resultCode, data);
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
