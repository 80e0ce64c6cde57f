package com.welberex.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application an offer leads to. Read from the server's JSON.
 */
public class WelberexApp {
    private final String googlePackage;

    public WelberexApp(JSONObject json) throws JSONException {
        googlePackage = json.getString("google_package");
    }

    public String getGooglePackage() {
        return googlePackage;
    }
}
