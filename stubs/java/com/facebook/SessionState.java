/*
 * Stand-in for the Facebook SDK 3.x com.facebook.SessionState (the SDK can't be had here):
 * the states a stand-in Session passes through.
 */
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    OPENED_TOKEN_UPDATED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
