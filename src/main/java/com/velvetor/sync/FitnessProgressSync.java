/*
 * Sends queued fitness progress to the server from one background thread: submit stores a record
 * and then flushes, while retry only flushes. Both report the remaining queue length and a Spanish
 * status text to an optional callback on the main thread, where -1 means the store itself threw.
 * Because WORKER is single-threaded, flushes never overlap.
 */
package com.velvetor.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class FitnessProgressSync {
    interface Callback { void finished(int pending, String detail); }
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private FitnessProgressSync() {}

    static void submit(Context context, JSONObject value, Callback callback) {
        // Using the application context keeps the background task from holding on to an Activity.
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            String detail; int count;
            try { FitnessProgressStore.put(app, value); detail = flush(app); count = FitnessProgressStore.count(app); }
            catch (Exception error) { detail = "No se pudo guardar el registro: " + error.getClass().getSimpleName(); count = -1; }
            // pending is the queue length after the flush, or -1 if storing, reading or counting
            // threw; the values are copied into final locals for the lambda.
            if (callback != null) { int pending = count; String message = detail;
                MAIN.post(() -> callback.finished(pending, message)); }
        });
    }
    static void retry(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        WORKER.execute(() -> {
            String detail; int count;
            try { detail = flush(app); count = FitnessProgressStore.count(app); }
            catch (Exception error) {
                detail = "No se pudo consultar la cola cifrada: " + error.getClass().getSimpleName();
                count = -1;
            }
            if (callback != null) { int pending = count; String message = detail;
                MAIN.post(() -> callback.finished(pending, message)); }
        });
    }
    private static String flush(Context app) throws Exception {
        if (!MobileCredential.isLinked(app)) return "Vincula tu cuenta clínica para enviar registros";
        // Works on a snapshot of the queue and posts records oldest first; each confirmed record
        // is removed by its idempotency_key before the next one is sent.
        JSONArray queue = FitnessProgressStore.all(app); int sent = 0;
        for (int index = 0; index < queue.length(); index++) {
            JSONObject item = queue.optJSONObject(index); if (item == null) continue;
            try { MobileApi.post(app, "/patient/fitness/progress", item); }
            catch (MobileApi.ApiException error) {
                // The first failure stops the flush and leaves that record and all later ones
                // queued in order for the next retry. 404, 405 or 501 mean the endpoint is
                // unavailable, 401 or 403 mean authorization failed, and 409 means the plan
                // changed.
                if (error.status == 404 || error.status == 405 || error.status == 501)
                    return "Envío pendiente: falta habilitar la API Fitness en el servidor";
                if (error.status == 401 || error.status == 403)
                    return "Envío pendiente: acceso clínico no autorizado";
                if (error.status == 409)
                    return "Envío pendiente: plan cambiado; revisión necesaria";
                return "Envío pendiente: servidor HTTP " + error.status;
            }
            catch (Exception error) { return "Envío pendiente: sin conexión o error de red"; }
            // A store that cannot remove the record throws to the caller, which reports -1.
            FitnessProgressStore.remove(app, item.optString("idempotency_key")); sent++;
        }
        return sent == 0 ? "Todos los registros confirmados por el servidor"
            : "Enviados y confirmados: " + sent;
    }
}
