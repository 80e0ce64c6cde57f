package com.welberex.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A place in the application where an advert can be shown: its images, and either a banner link
 * or an offer. Read from the server's JSON.
 */
public class WelberexAnchor {
    private final String id;
    private final WelberexMedia media;
    private final WelberexOffer offer;
    private final WelberexBanner banner;

    public WelberexAnchor(JSONObject json) throws JSONException {
        id = json.getString("id");
        media = json.has("media") ? new WelberexMedia(json.getJSONObject("media")) : null;
        offer = json.has("offer") ? new WelberexOffer(json.getJSONObject("offer")) : null;
        banner = json.has("banner") ? new WelberexBanner(json.getJSONObject("banner")) : null;
    }

    public String getId() {
        return id;
    }

    public WelberexMedia getMedia() {
        return media;
    }

    public WelberexOffer getOffer() {
        return offer;
    }

    public WelberexBanner getBanner() {
        return banner;
    }
}
