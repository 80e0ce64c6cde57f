package com.welberex.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An offer to open or install another application. A finishing offer is registered as completed
 * instead of being shown. Read from the server's JSON.
 */
public class WelberexOffer {
    private final boolean finishing;
    private final WelberexApp targetApp;

    public WelberexOffer(JSONObject json) throws JSONException {
        finishing = json.optBoolean("finishing");
        targetApp = new WelberexApp(json.getJSONObject("target_app"));
    }

    public boolean isFinishing() {
        return finishing;
    }

    public WelberexApp getTargetApp() {
        return targetApp;
    }
}
