/*
 * Declares the results a caller receives from the Facebook login and sharing flows.
 */
package com.telvinix.facebook;

import com.facebook.model.GraphUser;

public interface FacebookCallback {
    public void onLoginSuccessful(GraphUser user);

    public void onLoginFail();

    public void onMessageShared(int code);
}
