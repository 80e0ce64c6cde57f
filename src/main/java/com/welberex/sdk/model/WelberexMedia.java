package com.welberex.sdk.model;

import org.json.JSONObject;

/**
 * The images of an anchor, one for each screen orientation: where to download them and the hash
 * they are cached under. Read from the server's JSON.
 */
public class WelberexMedia {
    private final String landscapeImageUrl;
    private final String landscapeImageHash;
    private final String portraitImageUrl;
    private final String portraitImageHash;

    public WelberexMedia(JSONObject json) {
        landscapeImageUrl = json.optString("landscape_image_url", null);
        landscapeImageHash = json.optString("landscape_image_hash", null);
        portraitImageUrl = json.optString("portrait_image_url", null);
        portraitImageHash = json.optString("portrait_image_hash", null);
    }

    public String getLandscapeImageUrl() {
        return landscapeImageUrl;
    }

    public String getLandscapeImageHash() {
        return landscapeImageHash;
    }

    public String getPortraitImageUrl() {
        return portraitImageUrl;
    }

    public String getPortraitImageHash() {
        return portraitImageHash;
    }
}
