/*
 * Turns a firmware callback object into a flat JSON map of its simple getter values and saves it
 * in the "nh_firmware_capabilities" preferences under the callback name. Each call replaces that
 * callback's entry and overwrites the stored mac and timestamp. Entries from an earlier device
 * therefore stay mixed in, which is why CapabilityActivity compares the stored mac before using
 * them.
 */
package com.velvetor.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Almacena únicamente informes de compatibilidad de la pulsera.
 *
 * No activa ninguna medición ni modifica la configuración del dispositivo.
 */
public final class CapabilityReport {
    private CapabilityReport() {}

    public static void capture(Context context, String mac, String method, Object data) {
        // A missing object or an empty address stores nothing.
        if (data == null || mac == null || mac.isEmpty()) return;
        try {
            JSONObject values = new JSONObject();
            Method[] methods = data.getClass().getMethods();
            int captured = 0;

            for (Method candidate : methods) {
                String name = candidate.getName();
                // Only zero-argument getters other than getClass are read, and at most 100 values
                // per call.
                if (candidate.getParameterCount() != 0
                        || !name.startsWith("get")
                        || name.equals("getClass")
                        || captured >= 100) continue;

                Class<?> type = candidate.getReturnType();
                // Primitive, Boolean, Integer, Long and enum results are kept; String and other
                // object getters are skipped.
                if (!type.isPrimitive()
                        && type != Boolean.class
                        && type != Integer.class
                        && type != Long.class
                        && !type.isEnum()) continue;

                try {
                    // A getter that throws or returns null is skipped, and it does not count
                    // toward the limit of 100.
                    Object value = candidate.invoke(data);
                    if (value != null) {
                        values.put(name, String.valueOf(value));
                        captured++;
                    }
                } catch (Exception ignore) {}
            }

            SharedPreferences prefs = context.getSharedPreferences("nh_firmware_capabilities", Context.MODE_PRIVATE);
            JSONObject reports;
            try {
                // Existing reports are merged; an unreadable stored string is replaced by a fresh
                // object.
                reports = new JSONObject(prefs.getString("reports", "{}"));
            } catch (Exception ignore) {
                reports = new JSONObject();
            }
            reports.put(method, values);
            // apply() writes asynchronously. Any failure in the whole capture is silently dropped.
            prefs.edit()
                    .putString("reports", reports.toString())
                    .putString("last_callback", method)
                    .putString("mac", mac)
                    .putInt("last_fields", values.length())
                    .putLong("updated", System.currentTimeMillis())
                    .apply();
        } catch (Exception ignore) {
        }
    }
}
