/*
 * Stand-in for the ad/offer server that com.welberex.sdk (BackendHelper) talks to over HTTP. It
 * runs on the JDK's built-in HTTP server on this machine and reads its applications and anchors
 * from apps.txt and images/ beside this file (read from the project directory, where the build
 * and the run start).
 *
 *   POST /session  app_id, signature  -> {token, anchors, completed_offers}; 403 for an unknown
 *                                        application or a wrong signature
 *   POST /anchor   token, anchor_id   -> the anchor, recorded as completed for the application;
 *                                        403 for an unknown token, 404 for an unknown anchor
 *   GET  /images/<file>               -> the image
 *
 * The offers of completed anchors are reported as completed in the application's next sessions.
 * Refusals answer {"error": "..."}.
 */
package com.welberex.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class OfferServer {
    /** Where the data lives, relative to the project directory. */
    public static final File DATA = new File("stubs/java/com/welberex/server");

    private static final class Anchor {
        String id, landscape, portrait, link, offerId, appPackage, tierId, tierTitle;
        boolean finishing;
    }

    private final HttpServer server;
    private final File images = new File(DATA, "images");
    private final Map<String, String> signatures = new HashMap<>();
    private final Map<String, Map<String, Anchor>> anchors = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Set<String>> completed = new HashMap<>();

    private OfferServer(URI address) throws IOException {
        for (String line : Files.readAllLines(new File(DATA, "apps.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 11);
            if (f[0].equals("app")) {
                signatures.put(f[1], f[2]);
                anchors.put(f[1], new LinkedHashMap<String, Anchor>());
                completed.put(f[1], new LinkedHashSet<String>());
            } else if (f[0].equals("anchor")) {
                Anchor a = new Anchor();
                a.id = f[2];
                a.landscape = f[3];
                a.portrait = f[4];
                if (f[5].equals("banner")) {
                    a.link = f[6];
                } else {
                    a.offerId = f[6];
                    a.appPackage = f[7];
                    a.finishing = f[8].equals("yes");
                    a.tierId = f[9];
                    a.tierTitle = f[10];
                }
                anchors.get(f[1]).put(a.id, a);
            }
        }
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in at the address of the app's server setting, e.g. http://127.0.0.1:18716. */
    public static OfferServer start(String address) throws IOException {
        return new OfferServer(URI.create(address));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/images/")) {
                File file = new File(images, path.substring("/images/".length()));
                if (!file.isFile()) {
                    answer(exchange, 404, error("no such image"));
                } else {
                    answer(exchange, 200, Files.readAllBytes(file.toPath()));
                }
                return;
            }
            Map<String, String> form = form(exchange.getRequestBody());
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            synchronized (this) {
                if (path.equals("/session")) {
                    String app = form.get("app_id");
                    if (!signatures.containsKey(app)) {
                        answer(exchange, 403, error("unknown application " + app));
                    } else if (!signatures.get(app).equals(form.get("signature"))) {
                        answer(exchange, 403, error("wrong signature for " + app));
                    } else {
                        answer(exchange, 200, session(app, host));
                    }
                } else if (path.equals("/anchor")) {
                    String app = sessions.get(form.get("token"));
                    Anchor anchor = app != null ? anchors.get(app).get(form.get("anchor_id")) : null;
                    if (app == null) {
                        answer(exchange, 403, error("unknown session"));
                    } else if (anchor == null) {
                        answer(exchange, 404, error("unknown anchor " + form.get("anchor_id")));
                    } else {
                        completed.get(app).add(anchor.id);
                        answer(exchange, 200, anchor(anchor, host));
                    }
                } else {
                    answer(exchange, 404, error("no such call " + path));
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** A new session of the application: a fresh token, its anchors and its completed offers. */
    private String session(String app, String host) throws IOException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, app);
        List<String> list = new ArrayList<>();
        for (Anchor a : anchors.get(app).values()) {
            list.add(anchor(a, host));
        }
        List<String> offers = new ArrayList<>();
        for (String id : completed.get(app)) {
            Anchor a = anchors.get(app).get(id);
            if (a.offerId != null) {
                offers.add("{\"id\":" + quote(a.offerId) + ",\"tier\":{\"id\":" + quote(a.tierId) + ",\"title\":"
                        + quote(a.tierTitle) + "}}");
            }
        }
        return "{\"token\":" + quote(token) + ",\"anchors\":[" + String.join(",", list) + "],\"completed_offers\":["
                + String.join(",", offers) + "]}";
    }

    private String anchor(Anchor a, String host) throws IOException {
        String media = "{\"landscape_image_url\":" + quote(host + "/images/" + a.landscape) + ",\"landscape_image_hash\":"
                + quote(hash(a.landscape)) + ",\"portrait_image_url\":" + quote(host + "/images/" + a.portrait)
                + ",\"portrait_image_hash\":" + quote(hash(a.portrait)) + "}";
        String kind = a.link != null ? "\"banner\":{\"url\":" + quote(a.link) + "}"
                : "\"offer\":{\"finishing\":" + a.finishing + ",\"target_app\":{\"google_package\":"
                        + quote(a.appPackage) + "}}";
        return "{\"id\":" + quote(a.id) + ",\"media\":" + media + "," + kind + "}";
    }

    /** The SHA-1 of the image file in lower-case hex: the key the SDK caches it under. */
    private String hash(String image) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(new File(images, image).toPath()))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString(StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, code, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
