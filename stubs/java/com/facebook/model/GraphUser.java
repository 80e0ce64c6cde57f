/*
 * Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser (the SDK can't be had here):
 * only the member the app calls.
 */
package com.facebook.model;

/**
 * A Facebook user as the /me request answers it.
 */
public interface GraphUser {
    String getId();
}
