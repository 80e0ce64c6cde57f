/*
 * Stand-in for the Facebook SDK 3.x com.facebook.UiLifecycleHelper (the SDK can't be had here):
 * only the members the app calls. While the activity is resumed, its status callback hears the
 * session that was active when it resumed. The stand-in's login and permission requests need no
 * activity of their own and its sessions live as long as the process, so there is no result to
 * take and no state to save or restore.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
    private final Session.StatusCallback callback;
    private Session followed;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
        followed = Session.getActiveSession();
        if (followed != null) {
            followed.addCallback(callback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
        if (followed != null) {
            followed.removeCallback(callback);
            followed = null;
        }
    }

    public void onDestroy() {
        onPause();
    }
}
