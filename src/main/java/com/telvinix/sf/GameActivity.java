package com.telvinix.sf;

import com.telvinix.PostCallback;

/**
 * The launcher activity: the engine's MainActivity, and the services' way to the UI thread and
 * the game thread.
 */
public class GameActivity extends MainActivity implements PostCallback {

    @Override
    public void postToMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    @Override
    public void postToGameThread(Runnable runnable) {
        MainActivity.gameThread.post(runnable);
    }
}
