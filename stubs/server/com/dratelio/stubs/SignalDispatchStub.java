// Stand-in for two servers that cannot be had here: the Signal Dispatch server that
// SignalApiClient talks to, and the desktop app's LAN endpoint that LanNotificationPoller polls.
// It keeps what it is given, in memory, and serves it; nothing else is stored or forwarded.
//
//   java -cp "target/classes:$(cat target/test.classpath)" com.dratelio.stubs.SignalDispatchStub PORT PAIRING_CODE
//
// Putting data in:  POST /api/client/signals  (a signal's JSON, user_id among its fields)
//                   POST /api/lan/notifications  (title, content, source, level)
package com.dratelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SignalDispatchStub {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");

    private final HttpServer server;
    private final String pairingCode;
    private final List<JSONObject> signals = new ArrayList<>();
    private final List<JSONObject> lanNotifications = new ArrayList<>();
    private LocalDateTime lastCreated = LocalDateTime.MIN;

    private SignalDispatchStub(int port, String pairingCode) throws IOException {
        this.pairingCode = pairingCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static SignalDispatchStub start(int port, String pairingCode) throws IOException {
        return new SignalDispatchStub(port, pairingCode);
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: SignalDispatchStub PORT PAIRING_CODE");
            System.exit(2);
        }
        SignalDispatchStub stub = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Signal Dispatch / LAN stand-in on http://127.0.0.1:" + stub.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        System.out.println(method + " " + ex.getRequestURI() + " device="
                + ex.getRequestHeaders().getFirst("X-Mobile-Device-Id"));
        JSONObject reply;
        int status = 200;
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (path.equals("/api/client/signals") && method.equals("POST")) {
                    reply = ok(addSignal(new JSONObject(body)));
                } else if (path.equals("/api/client/signals") && method.equals("GET")) {
                    reply = ok(listSignals(q));
                } else if (path.equals("/api/client/signals/count") && method.equals("GET")) {
                    reply = ok(countSignals(q.getOrDefault("user_id", "")));
                } else if (path.matches("/api/client/signals/\\d+/ack") && method.equals("PUT")) {
                    JSONObject s = findSignal(Long.parseLong(path.split("/")[4]));
                    if (s == null) {
                        status = 404;
                        reply = error(404, "signal not found");
                    } else {
                        s.put("status", new JSONObject(body).optString("status", "read"));
                        reply = ok(s);
                    }
                } else if (path.equals("/api/lan/notifications") && method.equals("POST")) {
                    reply = ok(addLanNotification(new JSONObject(body)));
                } else if (path.equals("/api/lan/notifications") && method.equals("GET")) {
                    if (!pairingCode.equals(ex.getRequestHeaders().getFirst("X-Lan-Pairing-Code"))) {
                        status = 403;
                        reply = error(403, "wrong pairing code");
                    } else {
                        reply = ok(lanSince(Long.parseLong(q.getOrDefault("since", "0"))));
                    }
                } else {
                    status = 404;
                    reply = error(404, "no such endpoint");
                }
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            reply = error(400, e.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Strictly increasing, so that "created after since" never loses a signal made in the same millisecond. */
    private String nextCreatedAt() {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MILLIS);
        lastCreated = now.isAfter(lastCreated) ? now : lastCreated.plusNanos(1_000_000);
        return lastCreated.format(TIME);
    }

    private JSONObject addSignal(JSONObject s) throws JSONException {
        long id = signals.size() + 1;
        s.put("id", id);
        s.put("signal_id", "sig_" + id);
        s.put("created_at", nextCreatedAt());
        s.put("status", "new");
        signals.add(s);
        return s;
    }

    private JSONObject findSignal(long id) {
        return id >= 1 && id <= signals.size() ? signals.get((int) id - 1) : null;
    }

    private JSONObject listSignals(Map<String, String> q) throws JSONException {
        String user = q.getOrDefault("user_id", "");
        String since = q.getOrDefault("since", "");
        String status = q.getOrDefault("status", "");
        int limit = Integer.parseInt(q.getOrDefault("limit", "20"));
        JSONArray page = new JSONArray();
        int matched = 0;
        int newCount = 0;
        for (int i = signals.size() - 1; i >= 0; i--) {   // newest first
            JSONObject s = signals.get(i);
            if (!user.equals(s.optString("user_id"))) continue;
            if ("new".equals(s.optString("status"))) newCount++;
            if (!status.isEmpty() && !status.equals(s.optString("status"))) continue;
            if (!since.isEmpty() && s.optString("created_at").compareTo(since) <= 0) continue;
            if (matched++ < limit) page.put(s);
        }
        return new JSONObject().put("signals", page).put("has_more", matched > limit).put("new_count", newCount);
    }

    private JSONObject countSignals(String user) throws JSONException {
        JSONObject counts = new JSONObject().put("total", 0);
        for (JSONObject s : signals) {
            if (!user.equals(s.optString("user_id"))) continue;
            counts.put("total", counts.getInt("total") + 1);
            String st = s.optString("status");
            counts.put(st, counts.optInt(st, 0) + 1);
        }
        return counts;
    }

    private JSONObject addLanNotification(JSONObject n) throws JSONException {
        n.put("seq", lanNotifications.size() + 1);
        n.put("createdAt", nextCreatedAt());
        lanNotifications.add(n);
        return n;
    }

    private JSONObject lanSince(long since) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject n : lanNotifications) {
            if (n.getLong("seq") > since) items.put(n);
        }
        long next = Math.max(since, lanNotifications.size());
        return new JSONObject().put("notifications", items).put("next_since", next);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static JSONObject ok(JSONObject data) {
        try {
            return new JSONObject().put("code", 200).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", String.valueOf(message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
