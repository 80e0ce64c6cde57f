package com.welberex.sdk.model;

import org.json.JSONObject;

/**
 * A banner that opens a link in the browser when touched. Read from the server's JSON.
 */
public class WelberexBanner {
    private final String url;

    public WelberexBanner(JSONObject json) {
        url = json.optString("url", null);
    }

    public String getUrl() {
        return url;
    }
}
