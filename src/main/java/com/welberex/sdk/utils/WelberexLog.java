/*
 * Forwards info and error messages to android.util.Log, all under the tag "Welberex" so they can
 * be filtered together.
 */
package com.welberex.sdk.utils;

import android.util.Log;

/**
 * The SDK's log, under one tag.
 */
public final class WelberexLog {
    private static final String TAG = "Welberex";

    private WelberexLog() {
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
