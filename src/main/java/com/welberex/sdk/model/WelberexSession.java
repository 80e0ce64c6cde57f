/*
 * Builds a session from its JSON: the token, anchors keyed by id in server order, and completed
 * offers. A missing token, anchors or completed_offers key throws JSONException, as does any
 * malformed anchor or offer.
 */
package com.welberex.sdk.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session with the server: its token, the application's anchors by id, and the offers the
 * server has recorded as completed. Read from the server's JSON.
 */
public class WelberexSession {
    private final String token;
    /**
     * LinkedHashMap keeps the server's order; a repeated id replaces the earlier anchor but keeps
     * its first position.
     */
    private final Map<String, WelberexAnchor> anchors = new LinkedHashMap<>();
    private final List<WelberexCompletedOffer> completedOffers = new ArrayList<>();

    public WelberexSession(JSONObject json) throws JSONException {
        token = json.getString("token");
        JSONArray list = json.getJSONArray("anchors");
        for (int i = 0; i < list.length(); i++) {
            WelberexAnchor anchor = new WelberexAnchor(list.getJSONObject(i));
            anchors.put(anchor.getId(), anchor);
        }
        list = json.getJSONArray("completed_offers");
        for (int i = 0; i < list.length(); i++) {
            completedOffers.add(new WelberexCompletedOffer(list.getJSONObject(i)));
        }
    }

    public String getToken() {
        return token;
    }

    /**
     * The getters hand out the fields themselves, so callers see and can change the session's own
     * collections.
     */
    public Map<String, WelberexAnchor> getAnchors() {
        return anchors;
    }

    public Collection<WelberexCompletedOffer> getCompletedOffers() {
        return completedOffers;
    }

    @Override
    public String toString() {
        // Prints the anchor ids and only the count of completed offers.
        return "WelberexSession{token=" + token + ", anchors=" + anchors.keySet() + ", completedOffers="
                + completedOffers.size() + "}";
    }
}
