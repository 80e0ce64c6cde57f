package com.welberex.sdk.utils;

import android.app.Activity;

import com.welberex.sdk.WelberexException;
import com.welberex.sdk.cache.SimpleDiskCache;
import com.welberex.sdk.model.WelberexAnchor;
import com.welberex.sdk.model.WelberexSession;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Talks to the ad/offer server over HTTP. Its address is the application's string resource
 * "welberex_server_url". Every call blocks, so it is made from a worker thread; server errors
 * and refusals become WelberexException.
 */
public class BackendHelper {
    private final String server;
    private final SimpleDiskCache cache;

    public BackendHelper(Activity activity, SimpleDiskCache cache) {
        this.server = activity.getString(activity.getResources().getIdentifier("welberex_server_url", "string",
                activity.getPackageName()));
        this.cache = cache;
    }

    /**
     * Opens a session for the application: its token, anchors and completed offers.
     */
    public WelberexSession startSession(String appId, String signature) throws WelberexException {
        try {
            return new WelberexSession(post("/session", "app_id", appId, "signature", signature));
        } catch (JSONException e) {
            throw new WelberexException("Unreadable session", e);
        }
    }

    /**
     * Registers the anchor as completed in the session and gives it back.
     */
    public WelberexAnchor registerAnchor(String anchorId, String token) throws WelberexException {
        try {
            return new WelberexAnchor(post("/anchor", "token", token, "anchor_id", anchorId));
        } catch (JSONException e) {
            throw new WelberexException("Unreadable anchor", e);
        }
    }

    /**
     * Downloads the image into the cache under its hash, unless it is cached already.
     */
    public void cacheImage(String url, String hash) throws WelberexException {
        try {
            if (cache.contains(hash)) {
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new WelberexException("Image " + url + " refused: " + connection.getResponseCode());
                }
                InputStream in = connection.getInputStream();
                cache.put(hash, in);
                in.close();
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new WelberexException("Unable to cache " + url, e);
        }
    }

    /**
     * Posts the form (name, value, name, value...) and reads the JSON answer. An answer other than
     * 200 carries the server's "error".
     */
    private JSONObject post(String path, String... form) throws WelberexException, JSONException {
        try {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < form.length; i += 2) {
                body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(server + path).openConnection();
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    String error = new JSONObject(read(connection.getErrorStream())).optString("error");
                    throw new WelberexException("Server refused " + path + ": " + code + " " + error);
                }
                return new JSONObject(read(connection.getInputStream()));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new WelberexException("Unable to reach " + server + path, e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
