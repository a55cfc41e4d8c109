/*
 * The clinic-portal link as the screens see it: a JSON object with the connection token, the
 * session id that owns queued readings and the capabilities the portal granted. It is kept
 * encrypted through PortalCredential.
 */
package com.velvetor.sync;

import android.content.Context;

import org.json.JSONObject;

final class MobileCredential {
    private MobileCredential() {}

    static void save(Context context, JSONObject credential) throws Exception {
        PortalCredential.save(context, credential.toString());
    }

    static JSONObject read(Context context) throws Exception {
        String stored = PortalCredential.read(context);
        return stored == null ? null : new JSONObject(stored);
    }

    static boolean isLinked(Context context) {
        try { JSONObject credential = read(context); return credential != null && !credential.optString("token").isEmpty(); }
        catch (Exception error) { return false; }
    }
}
