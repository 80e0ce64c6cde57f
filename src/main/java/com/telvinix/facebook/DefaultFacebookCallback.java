/*
 * Each callback logs the event and posts a Runnable through the PostCallback, so the matching
 * native method runs on the game thread instead of the thread that delivered the result; values
 * are put into final locals first so the Runnables can capture them.
 */
package com.telvinix.facebook;

import com.facebook.model.GraphUser;
import com.telvinix.PostCallback;
import com.telvinix.diag.Log;

/**
 * The app's FacebookCallback: hands ShareToFacebook's results to the engine on the game thread.
 */
public class DefaultFacebookCallback implements FacebookCallback {
    private static final String TAG = "TelvinixDefaultFacebookCallback";

    private PostCallback mPostCallback;

    public DefaultFacebookCallback(PostCallback postCallback) {
        mPostCallback = postCallback;
    }

    // The engine's side. Capitalised, as PurchaseManager's are: a static method can't share the
    // interface methods' names and parameters.
    private static native void OnLoginSuccessful(String userId);

    private static native void OnLoginFail();

    private static native void OnMessageShared(int code);

    @Override
    public void onLoginSuccessful(GraphUser user) {
        // The id is read here, on the delivering thread, so the posted Runnable captures only the
        // string; a null user would throw here, before anything is posted.
        final String userId = user.getId();
        Log.d(TAG, "Login successful. User id: " + userId);
        mPostCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnLoginSuccessful(userId);
            }
        });
    }

    @Override
    public void onLoginFail() {
        Log.d(TAG, "Login failed");
        mPostCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnLoginFail();
            }
        });
    }

    @Override
    public void onMessageShared(final int code) {
        // The engine gets the same code that is logged here, passed through unchanged.
        Log.d(TAG, "Message shared. Code: " + code);
        mPostCallback.postToGameThread(new Runnable() {
            @Override
            public void run() {
                OnMessageShared(code);
            }
        });
    }
}
