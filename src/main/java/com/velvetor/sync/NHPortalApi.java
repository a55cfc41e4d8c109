/*
 * Wraps the portal's JSON-over-HTTPS API as static calls. pair exchanges a pairing code for a
 * connection token, sync posts measurements under that token, and measurement builds one entry for
 * such a list. Both network calls go through request, which posts a JSON body, reads a size-capped
 * reply, and turns any non-2xx status into an ApiException that carries the code. Nothing is kept
 * between calls, so the caller must hold the token from pair and pass it back to sync.
 */
package com.velvetor.sync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NHPortalApi {
    public static final String API_BASE_URL = "https://portal.example/api";

    /** The system property velvetor.portal.url points the app at another portal, such as a local one. */
    static String baseUrl() { return System.getProperty("velvetor.portal.url", API_BASE_URL); }

    /**
     * Holds the values returned by a successful pairing; the token is what sync later sends as its
     * bearer credential.
     */
    public static final class PairResult {
        public final String connectionToken;
        public final String connectionId;
        PairResult(String token, String id) { connectionToken = token; connectionId = id; }
    }

    public static PairResult pair(
        String pairingCode,
        String installationId,
        String deviceLabel
    ) throws Exception {
        // Pairing passes a null token, so request sends no Authorization header.
        JSONObject response = request(
            "/wearables/pair",
            "POST",
            new JSONObject()
                .put("pairing_code", pairingCode)
                .put("installation_id", installationId)
                .put("device_label", deviceLabel),
            null
        );
        // getString throws a JSONException if either field is missing or null, so an incomplete
        // reply fails here instead of yielding a null credential.
        String token = response.getString("connection_token");
        String id = response.getString("connection_id");
        // A token shorter than 32 characters is refused, so pair never returns a shorter
        // credential.
        if (token.length() < 32) {
            throw new IllegalStateException("El servidor no entregó una credencial válida");
        }
        return new PairResult(token, id);
    }

    public static JSONObject sync(String connectionToken, JSONArray measurements) throws Exception {
        // The deleted list is always sent empty, and client_time is the device clock in ISO-8601
        // UTC as Instant.toString renders it.
        return request(
            "/wearables/sync",
            "POST",
            new JSONObject()
                .put("measurements", measurements)
                .put("deleted_external_ids", new JSONArray())
                .put("client_time", Instant.now().toString()),
            connectionToken
        );
    }

    public static JSONObject measurement(
        String externalId,
        String metricType,
        String startTime,
        String endTime,
        double value,
        String unit,
        String dataOrigin,
        JSONObject metadata
    ) throws Exception {
        // A null metadata is replaced with an empty object, so the key is always present in the
        // entry.
        return new JSONObject()
            .put("external_id", externalId)
            .put("metric_type", metricType)
            .put("start_time", startTime)
            .put("end_time", endTime)
            .put("value", value)
            .put("unit", unit)
            .put("data_origin", dataOrigin)
            .put("metadata", metadata == null ? new JSONObject() : metadata);
    }

    /** A null body sends none, as a GET or DELETE needs. */
    static JSONObject request(String path, String method, JSONObject body, String token) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
            connection.setRequestMethod(method);
            // Connecting may take up to 15 s and each read up to 30 s before the call fails with
            // an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(body != null);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "NH-Sync/Android");
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // A non-2xx reply is read through the error stream, which may be null and then yields
            // an empty string; in both cases at most 64 KiB (65536 bytes) is kept.
            String payload = readLimited(
                status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream(),
                64 * 1024
            );
            if (status < 200 || status >= 300) throw new ApiException(status);
            // An empty 2xx body becomes an empty object rather than a parse failure.
            return payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
        } finally {
            // The connection is released on every path, including timeouts and ApiException.
            if (connection != null) connection.disconnect();
        }
    }

    // Reads at most maxBytes from the stream as UTF-8 and closes it.
    private static String readLimited(InputStream stream, int maxBytes) throws Exception {
        if (stream == null) return "";
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            // The loop stops once maxBytes are held, and the last write is clipped to the room
            // left: with maxBytes 10 and a 4096-byte read, only 10 bytes are kept.
            while ((read = input.read(buffer)) != -1 && output.size() < maxBytes) {
                output.write(buffer, 0, Math.min(read, maxBytes - output.size()));
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Carries the status of a non-2xx reply; as an IOException, it is also caught by handlers for
     * network failures.
     */
    public static final class ApiException extends IOException {
        public final int status;
        public ApiException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    private NHPortalApi() {}
}
