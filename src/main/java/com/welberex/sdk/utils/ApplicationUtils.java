package com.welberex.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.welberex.sdk.model.WelberexApp;

/**
 * Leaves the application for a banner's link or an offer's application.
 */
public final class ApplicationUtils {
    private ApplicationUtils() {
    }

    public static void openBrowser(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the application when it is installed, else its page in the store.
     */
    public static void openOrInstallApplication(Context context, WelberexApp app) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(app.getGooglePackage());
        if (launch == null) {
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getGooglePackage()));
        }
        start(context, launch);
    }

    private static void start(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
