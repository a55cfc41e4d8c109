/*
 * The patient's calls to the clinic portal under the linked credential, sent through
 * NHPortalApi.request with the stored token as bearer. A non-2xx reply raises ApiException with
 * its status.
 */
package com.velvetor.sync;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class MobileApi {
    private MobileApi() {}

    static JSONObject get(Context context, String path) throws Exception { return request(context, "GET", path, null); }
    static JSONObject post(Context context, String path, JSONObject body) throws Exception { return request(context, "POST", path, body); }
    static JSONObject put(Context context, String path, JSONObject body) throws Exception { return request(context, "PUT", path, body); }

    static JSONObject deleteVersion(Context context, String path, int version) throws Exception {
        return request(context, "DELETE", path + "?expected_version=" + version, null);
    }

    /** Posts a reading only while the credential that queued it under sessionId is still the linked one. */
    static JSONObject postBloodPressure(Context context, String sessionId, JSONObject body) throws Exception {
        JSONObject credential = MobileCredential.read(context);
        if (credential == null || !credential.optString("session_id").equals(sessionId)) throw new IllegalStateException("Cuenta sin vincular");
        return post(context, "/patient/blood-pressure", body);
    }

    static boolean hasCapability(Context context, String name) {
        try {
            JSONArray granted = MobileCredential.read(context).optJSONArray("capabilities");
            for (int i = 0; granted != null && i < granted.length(); i++) if (name.equals(granted.optString(i))) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /** Asks the portal to open the wearable connection and keeps the capabilities it grants. */
    static void ensureWearableConnection(Context context) throws Exception {
        JSONObject reply = post(context, "/patient/wearables/connection",
                new JSONObject().put("installation_id", PortalSync.installationId(context)));
        JSONArray granted = reply.optJSONArray("capabilities");
        JSONObject credential = MobileCredential.read(context);
        credential.put("capabilities", granted == null ? new JSONArray() : granted);
        MobileCredential.save(context, credential);
    }

    /** Sends through NHPortalApi under the linked credential's token, with its status kept in this ApiException. */
    private static JSONObject request(Context context, String method, String path, JSONObject body) throws Exception {
        JSONObject credential = MobileCredential.read(context);
        if (credential == null) throw new IllegalStateException("Cuenta sin vincular");
        try { return NHPortalApi.request(path, method, body, credential.optString("token")); }
        catch (NHPortalApi.ApiException error) { throw new ApiException(error.status); }
    }

    static final class ApiException extends IOException {
        final int status;
        ApiException(int status) { super("HTTP " + status); this.status = status; }

        /** 400, 409 and 422 refuse the reading itself; other statuses may pass on a later try. */
        boolean rejectsBloodPressure() { return status == 400 || status == 409 || status == 422; }

        String bloodPressureMessage() {
            if (status == 401 || status == 403) return "La vinculación con el portal no es válida; vuelve a vincular la cuenta.";
            if (rejectsBloodPressure()) return "El portal rechazó los valores (HTTP " + status + ").";
            return "El portal no respondió (HTTP " + status + "); se reintentará.";
        }
    }
}
