/*
 * Keeps boolean flags in the private "welberex" preferences file, under keys built from a prefix
 * and an id, such as "anchor_shown_" plus the anchor id. A flag never set reads as false.
 */
package com.welberex.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welberex.sdk.model.WelberexAnchor;

/**
 * Which anchors have been shown or completed and which offers have been completed, kept in the
 * application's shared preferences.
 */
public final class PreferenceUtils {
    private static final String PREFERENCES = "welberex";

    private PreferenceUtils() {
    }

    public static boolean isAnchorCompleted(Context context, WelberexAnchor anchor) {
        // Takes the anchor rather than its id, but builds the same key as setAnchorCompleted: id
        // "a1" gives "anchor_completed_a1".
        return get(context, "anchor_completed_" + anchor.getId());
    }

    public static void setAnchorCompleted(Context context, String anchorId, boolean completed) {
        set(context, "anchor_completed_" + anchorId, completed);
    }

    public static boolean isAnchorShown(Context context, String anchorId) {
        return get(context, "anchor_shown_" + anchorId);
    }

    public static void setAnchorShown(Context context, String anchorId, boolean shown) {
        set(context, "anchor_shown_" + anchorId, shown);
    }

    public static boolean isOfferCompleted(Context context, String offerId) {
        return get(context, "offer_completed_" + offerId);
    }

    public static void setOfferCompleted(Context context, String offerId, boolean completed) {
        set(context, "offer_completed_" + offerId, completed);
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static boolean get(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    private static void set(Context context, String key, boolean value) {
        // commit writes synchronously before returning, so a call on the UI thread waits on disk;
        // its success result is ignored.
        preferences(context).edit().putBoolean(key, value).commit();
    }
}
