/*
 * Stand-in for the clinic portal, which can't be had here: a small HTTP server on this machine
 * that serves the paths NHPortalApi and MobileApi call and keeps what it is sent. Point the app at
 * it with the system property velvetor.portal.url = url().
 */
package com.velvetor.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PortalServer {
    private final HttpServer server;
    private final String pairingCode;
    private final Set<String> tokens = new HashSet<>();
    /** Every measurement, blood-pressure reading and fitness progress record received. */
    public final List<JSONObject> measurements = new ArrayList<>();
    public final List<JSONObject> bloodPressure = new ArrayList<>();
    public final List<JSONObject> progress = new ArrayList<>();
    /** The patient's fitness plan, as GET /patient/fitness returns it; its user fills it. */
    public final JSONObject fitness = new JSONObject();

    public PortalServer(String pairingCode) throws IOException {
        this.pairingCode = pairingCode;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api"; }

    public void stop() { server.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath().substring(4);
            String method = exchange.getRequestMethod();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/wearables/pair") && method.equals("POST")) {
                if (!pairingCode.equals(body.optString("pairing_code"))) status = 404;
                else {
                    String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                    tokens.add(token);
                    reply.put("connection_token", token).put("connection_id", UUID.randomUUID().toString());
                }
            } else if (auth == null || !tokens.contains(auth.replaceFirst("^Bearer ", ""))) {
                status = 401;
            } else if (path.equals("/patient/wearables/connection") && method.equals("POST")) {
                reply.put("capabilities", new JSONArray().put("wearables_sync"));
            } else if ((path.equals("/patient/wearables/sync") || path.equals("/wearables/sync")) && method.equals("POST")) {
                JSONArray items = body.getJSONArray("measurements");
                for (int i = 0; i < items.length(); i++) measurements.add(items.getJSONObject(i));
                reply.put("ok", true).put("accepted", items.length());
            } else if (path.equals("/patient/blood-pressure") && method.equals("POST")) {
                if (body.optInt("systolic") <= body.optInt("diastolic")) status = 422;
                else {
                    String id = UUID.randomUUID().toString();
                    bloodPressure.add(new JSONObject(body.toString()).put("id", id).put("version", 1)
                        .put("editable", "patient_manual".equals(body.optString("source"))));
                    reply.put("ok", true).put("id", id).put("status", "confirmed");
                }
            } else if (path.equals("/patient/blood-pressure") && method.equals("GET")) {
                reply.put("readings", new JSONArray(bloodPressure)).put("next_offset", JSONObject.NULL);
            } else if (path.startsWith("/patient/blood-pressure/")) {
                JSONObject row = null;
                for (JSONObject r : bloodPressure) if (path.endsWith("/" + r.getString("id"))) row = r;
                String query = exchange.getRequestURI().getQuery();
                int expected = method.equals("DELETE") && query != null
                    ? Integer.parseInt(query.replace("expected_version=", "")) : body.optInt("expected_version");
                if (row == null) status = 404;
                else if (row.getInt("version") != expected) status = 409;
                else if (method.equals("DELETE")) {
                    bloodPressure.remove(row);
                    reply.put("ok", true).put("id", row.getString("id")).put("status", "voided");
                } else if (method.equals("PUT")) {
                    for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) { String key = keys.next(); row.put(key, body.get(key)); }
                    row.remove("expected_version");
                    row.put("version", expected + 1);
                    reply.put("ok", true).put("id", row.getString("id")).put("status", "confirmed");
                } else status = 405;
            } else if (path.equals("/patient/fitness") && method.equals("GET")) {
                reply = new JSONObject(fitness.toString());
            } else if (path.equals("/patient/results") && method.equals("GET")) {
                reply.put("data", new JSONObject());
            } else if (path.equals("/patient/fitness/progress") && method.equals("POST")) {
                progress.add(body);
                reply.put("ok", true);
            } else {
                status = 404;
            }
        } catch (Exception error) {
            status = 400;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
