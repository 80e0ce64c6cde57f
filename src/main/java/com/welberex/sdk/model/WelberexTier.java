package com.welberex.sdk.model;

import org.json.JSONObject;

/**
 * The reward tier of a completed offer. Read from the server's JSON.
 */
public class WelberexTier {
    private final String id;
    private final String title;

    public WelberexTier(JSONObject json) {
        id = json.optString("id", null);
        title = json.optString("title", null);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
