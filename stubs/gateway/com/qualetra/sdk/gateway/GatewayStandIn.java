// Stand-in for the incubation gateway, the backend that IncubationPlugin and MessageApiClient talk
// to and that can't be had here: an in-process HTTP server on 127.0.0.1 that registers users,
// checks their passwords, opens sessions and keeps what each user sends. Every request it answered
// is kept in requests.
package com.qualetra.sdk.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GatewayStandIn {
    public static class Request {
        public final String method;
        public final String path;
        public final int status;
        public final String body;

        Request(String method, String path, int status, String body) {
            this.method = method;
            this.path = path;
            this.status = status;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + status + " " + body;
        }
    }

    private static final Gson GSON = new Gson();
    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** platformUserId to password. */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    /** platformUserId to what the user sent: attributes by key, receipts, push settings. */
    public final Map<String, JsonObject> attributes = new ConcurrentHashMap<>();
    public final Map<String, List<JsonElement>> receipts = new ConcurrentHashMap<>();
    public final Map<String, JsonElement> pushSettings = new ConcurrentHashMap<>();
    private final HttpServer server;

    public GatewayStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = exchange.getRequestURI().getPath();
        // "/{gameId}/users/{platformUserId}/attributes" splits to "", gameId, "users", ...
        String[] parts = path.split("/");
        JsonElement json = GSON.fromJson(body, JsonElement.class);
        String answer = "";
        int status = 404;
        synchronized (this) {
            if (path.endsWith("/users/register")) {
                answer = openSession(UUID.randomUUID().toString(), UUID.randomUUID().toString());
                status = 200;
            } else if (path.endsWith("/users/login")) {
                JsonObject login = json.getAsJsonObject();
                String password = passwords.get(login.get("platformUserId").getAsString());
                if (password != null && password.equals(login.get("password").getAsString())) {
                    answer = openSession(login.get("platformUserId").getAsString(), password);
                    status = 200;
                } else {
                    status = password == null ? 404 : 401;
                }
            } else if (path.endsWith("/events")) {
                status = 204;
                for (JsonElement event : json.getAsJsonArray()) {
                    if (!sessions.contains(event.getAsJsonObject().get("sessionId").getAsString())) {
                        status = 401;
                    }
                }
            } else if (parts.length == 5 && "users".equals(parts[2]) && passwords.containsKey(parts[3])) {
                status = keep(parts[3], parts[4], json);
            } else if (parts.length == 6 && "deliveries".equals(parts[3]) && "feedback".equals(parts[5])) {
                status = 204;
            }
        }
        requests.add(new Request(exchange.getRequestMethod(), path, status, body));
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String openSession(String platformUserId, String password) {
        passwords.put(platformUserId, password);
        JsonObject user = new JsonObject();
        user.addProperty("platformUserId", platformUserId);
        user.addProperty("password", password);
        JsonObject credentials = new JsonObject();
        credentials.add("user", user);
        String sessionId = UUID.randomUUID().toString();
        sessions.add(sessionId);
        credentials.addProperty("sessionId", sessionId);
        return credentials.toString();
    }

    private int keep(String platformUserId, String kind, JsonElement json) {
        if ("attributes".equals(kind)) {
            JsonObject kept = attributes.computeIfAbsent(platformUserId, id -> new JsonObject());
            for (JsonElement update : json.getAsJsonArray()) {
                kept.add(update.getAsJsonObject().get("key").getAsString(), update.getAsJsonObject().get("value"));
            }
        } else if ("receipts".equals(kind)) {
            receipts.computeIfAbsent(platformUserId, id -> new ArrayList<>()).add(json);
        } else if ("pushNotificationSettings".equals(kind)) {
            pushSettings.put(platformUserId, json);
        } else {
            return 404;
        }
        return 204;
    }

    @Override
    public String toString() {
        return requests.toString();
    }
}
