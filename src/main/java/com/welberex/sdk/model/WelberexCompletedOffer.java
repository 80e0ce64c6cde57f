package com.welberex.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer the server has recorded as completed, with the tier of its reward. Read from the
 * server's JSON.
 */
public class WelberexCompletedOffer {
    private final String id;
    private final WelberexTier tier;

    public WelberexCompletedOffer(JSONObject json) throws JSONException {
        id = json.getString("id");
        tier = json.has("tier") ? new WelberexTier(json.getJSONObject("tier")) : null;
    }

    public String getId() {
        return id;
    }

    public WelberexTier getTier() {
        return tier;
    }
}
