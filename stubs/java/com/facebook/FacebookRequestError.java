/*
 * Stand-in for the Facebook SDK 3.x com.facebook.FacebookRequestError (the SDK can't be had
 * here): only the members the app calls, and the two categories the stand-in answers.
 */
package com.facebook;

/**
 * Why the service refused a request.
 */
public class FacebookRequestError {
    public enum Category {
        /** The request was made on a session that is not open. */
        AUTHENTICATION_REOPEN_SESSION,
        /** The session lacks a permission the request needs. */
        PERMISSION
    }

    private final Category category;
    private final String message;

    FacebookRequestError(Category category, String message) {
        this.category = category;
        this.message = message;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + category + ", " + message + "}";
    }
}
