package com.welberex.sdk.utils;

/**
 * Checks of the SDK's calling rules.
 */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    /**
     * Refuses the call with an IllegalStateException carrying the message when the condition
     * does not hold.
     */
    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
