/*
 * Stand-in for the Facebook SDK 3.x com.facebook.Response (the SDK can't be had here): only the
 * members the app calls.
 */
package com.facebook;

/**
 * The service's answer to one Request: no error, or the error that refused it.
 */
public class Response {
    private final String graphPath;
    private final FacebookRequestError error;

    Response(String graphPath, FacebookRequestError error) {
        this.graphPath = graphPath;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "{Response: " + graphPath + ", error: " + (error == null ? "none" : error.toString()) + "}";
    }
}
