/*
 * Runs an Android service that connects to a paired H7 wristband through the Evmero SDK and stores
 * each reading in the JSON array held by SecureStore: activity, sleep, HRV, SpO₂, heart rate,
 * temperature, glucose and stored history. A session goes connect, enable notifications, verify,
 * read battery, optionally read steps, then next(), which walks numbered phases filtered by
 * shouldRun until it requests a portal upload and calls stop(). Every read takes a token from
 * serial and acts only while serial still equals it, so whichever of its callback or its timeout
 * comes first advances the session. In background mode the service stays in the foreground and
 * stop() plans the next session one period later.
 */
package com.velvetor.sync;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.listener.data.IBloodGlucoseChangeListener;
import com.evmero.protocol.model.enums.EBPDetectModel;
import com.evmero.protocol.model.enums.EBloodGlucoseRiskLevel;
import com.evmero.protocol.model.enums.EBloodGlucoseStatus;
import com.evmero.protocol.model.enums.EHeartStatus;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SyncService extends Service {
    public static final String ACTION_START = "com.velvetor.sync.START_MONITOR";
    public static final String ACTION_AUTO = "com.velvetor.sync.AUTO_MONITOR";
    public static final String ACTION_STOP = "com.velvetor.sync.STOP_MONITOR";
    private static final String CHANNEL = "nh_h7_connection";
    /**
     * One minute in milliseconds; every delay and schedule below is built from it.
     */
    private static final long MINUTE_MS = 60000L;
    /**
     * Preferences file for scheduling state: next_due, last_finished and last_history_read, all
     * epoch milliseconds.
     */
    private static final String SCHEDULE_PREF = "nh_sync_schedule";
    /**
     * True for scheduled sessions started without a specific metric; shouldRun then limits the
     * phases to sleep, HRV, SpO₂ history and general history, and readGeneralHistory may request a
     * lighter read.
     */
    private boolean periodicLightSession = false;
    /**
     * Set only after startForeground succeeds and cleared in shutdown; notice, the periodic timer
     * and stop() all check it before keeping the service alive.
     */
    private boolean foreground = false;
    private boolean waiting = false;
    /**
     * True from startSession until stop or shutdown; every callback checks it so a late SDK answer
     * after disconnect is dropped.
     */
    private boolean active = false;
    /**
     * Set once the SDK reports notifications enabled; verify does nothing until then.
     */
    private boolean ready = false;
    /**
     * Keeps a repeated password callback from starting the read chain twice in one session.
     */
    private boolean verified;
    /**
     * Index of the current read step; startSession resets it to 0 and next() moves it forward.
     */
    private int phase = 0;
    /**
     * Shared cancellation token: each read captures ++serial, and any finish, timeout or stop
     * increments it so older callbacks and timers see a mismatch and return.
     */
    private long serial = 0;
    private long sessionStart;
    /**
     * Lets the connection watchdog posted in startSession tell whether it still belongs to the
     * session that created it.
     */
    private long sessionId;
    /**
     * Main-looper handler; SDK callbacks post onto it so session steps run in order on one thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Pending delayed start for the next automatic session; non-null only while a wait is
     * scheduled.
     */
    private Runnable periodic;
    private VPOperateManager sdk;
    private String mac;
    private String name;
    /**
     * Metric the caller asked for via the only_metric extra, or -1 to read everything.
     */
    private int requestedMetric = -1;


    /**
     * Builds epoch milliseconds from a day string plus the hour and minute read by reflection from
     * the item's getmTime(). Slashes and dots become hyphens, and an 8-digit string gets hyphens
     * inserted after its fourth and sixth digits, so ISO LocalDate.parse can read it. If the clock
     * fields cannot be read, the time stays at 00:00 of that day. Any parse failure or
     * out-of-range clock returns 0, which callers treat as "no usable time".
     */
    private long parseDayAndClock(String date, Object historyItem) {
        if (date == null) return 0L;
        String clean = date.trim().replace('/', '-');
        if (clean.matches("\\d{8}")) {
            clean = clean.substring(0, 4) + "-" + clean.substring(4, 6) + "-" + clean.substring(6);
        } else {
            clean = clean.replace('.', '-');
        }
        try {
            java.time.LocalDate day = java.time.LocalDate.parse(clean);
            int hour = 0, minute = 0;
            try {
                // Reflection is used because the item types differ per callback; any missing
                // getter simply leaves hour and minute at 0.
                Object time = historyItem.getClass().getMethod("getmTime").invoke(historyItem);
                hour = ((Number) time.getClass().getMethod("getHour").invoke(time)).intValue();
                minute = ((Number) time.getClass().getMethod("getMinute").invoke(time)).intValue();
            } catch (Exception ignored) {}
            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) return 0L;
            return day.atTime(hour, minute)
                    .atZone(java.time.ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }
    private long recordTime(Object item) { return recordTime(item, null); }
    /**
     * Resolves a record's timestamp by trying, in order, the day passed by the callback, the
     * item's own getDate() string, and finally the full year/month/day/hour/minute fields of
     * getmTime(). The first strictly positive result wins; 0 means none could be read.
     */
    private long recordTime(Object item, String day) {
        if (item == null) return 0L;
        if (day != null) {
            long fromDay = parseDayAndClock(day, item);
            if (fromDay > 0) return fromDay;
        }
        try {
            Object date = item.getClass().getMethod("getDate").invoke(item);
            if (date != null) {
                long parsed = parseDayAndClock(String.valueOf(date), item);
                if (parsed > 0) return parsed;
            }
        } catch (Exception ignored) {}
        try {
            Object time = item.getClass().getMethod("getmTime").invoke(item);
            if (time != null) {
                int year = ((Number) time.getClass().getMethod("getYear").invoke(time)).intValue();
                int month = ((Number) time.getClass().getMethod("getMonth").invoke(time)).intValue();
                int dayOfMonth = ((Number) time.getClass().getMethod("getDay").invoke(time)).intValue();
                int hour = ((Number) time.getClass().getMethod("getHour").invoke(time)).intValue();
                int minute = ((Number) time.getClass().getMethod("getMinute").invoke(time)).intValue();
                // Rejects implausible clock fields, such as a year outside 2000–2100, before
                // LocalDateTime.of would throw for them.
                if (year < 2000 || year > 2100 || month < 1 || month > 12 || dayOfMonth < 1 || dayOfMonth > 31
                        || hour < 0 || hour > 23 || minute < 0 || minute > 59) return 0L;
                return java.time.LocalDateTime.of(year, month, dayOfMonth, hour, minute)
                        .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            }
        } catch (Exception ignored) {}
        return 0L;
    }
    private void saveHistorical(int metric, double value, String label, Object item) {
        saveHistorical(metric, value, label, item, null);
    }
    /**
     * Stores a device-history reading at its own recorded time. Readings with no usable time, or
     * more than ten minutes in the future, are not saved as measurements and only leave a
     * diagnostic status; the raw record may still exist through archive().
     */
    private void saveHistorical(int metric, double value, String label, Object item, String day) {
        long measured = recordTime(item, day);
        // Un histórico sin fecha interpretable no se guarda como medición.
        if (measured <= 0 || measured > System.currentTimeMillis() + 10 * MINUTE_MS) {
            sensorStatus("history_" + metric, label
                    + ": dato recibido sin fecha interpretable; conservado solo en el registro SDK");
            return;
        }
        saveAt(metric, value, label, measured, true);
    }

    /**
     * Stores a live reading stamped with the current time and marked non-historical.
     */
    private void save(int metric, double value, String label) {
        saveAt(metric, value, label, System.currentTimeMillis(), false);
    }

    /**
     * Rewrites the whole stored array with one reading added. record_id is mac:metric:measured, so
     * a second value for the same metric at the same millisecond replaces the first; for example,
     * heart rate (metric 0) saved twice at time T keeps only the newer entry. The result is sorted
     * by time ascending. The method is synchronized and also locks SecureStore.class, because
     * readVendor proxies call it from SDK threads while archive() writes the same store. Failures
     * only update the status text.
     */
    private synchronized void saveAt(int metric, double value, String label, long measured,
            boolean historical) {
        try {
            synchronized (SecureStore.class) {
                JSONArray old = new JSONArray(SecureStore.read(this));
                JSONArray next = new JSONArray();
                // The day key uses SimpleDateFormat's default time zone, so it matches the local
                // calendar day of the measurement.
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(measured));
                String recordId = mac + ":" + metric + ":" + measured;
                for (int i = 0; i < old.length(); i++) {
                    JSONObject item = old.optJSONObject(i);
                    if (item != null && !recordId.equals(item.optString("record_id"))) next.put(item);
                }
                next.put(new JSONObject()
                        .put("metric", metric)
                        .put("value", value)
                        .put("time", measured)
                        .put("received_at", System.currentTimeMillis())
                        .put("day", day)
                        .put("device", mac)
                        .put("origin", "HBand")
                        .put("record_id", recordId)
                        .put("historical", historical)
                        .put("notes", label + " · sensor de bienestar; no diagnóstico"));
                // JSONArray cannot be sorted in place, so entries are copied to a list, sorted by
                // time, and rebuilt.
                ArrayList<JSONObject> ordered = new ArrayList<>();
                for (int i = 0; i < next.length(); i++) ordered.add(next.getJSONObject(i));
                ordered.sort((a, b) -> Long.compare(a.optLong("time"), b.optLong("time")));
                JSONArray sorted = new JSONArray();
                for (JSONObject item : ordered) sorted.put(item);
                SecureStore.write(this, sorted.toString());
            }
        } catch (Exception e) { status("Error guardando " + label); }
    }

    /**
     * Stores a raw SDK object, serialized with Gson, as a metric -1 entry with origin HBandRaw.
     * Its id is a name-based UUID of mac + source + JSON payload, so the same raw record delivered
     * again is skipped rather than duplicated. The time comes from recordTime and may be 0 when
     * none can be read.
     */
    private void archive(String source, Object item) {
        try {
            synchronized (SecureStore.class) {
                JSONObject payload = new JSONObject(new com.google.gson.Gson().toJson(item));
                String id = UUID.nameUUIDFromBytes((mac + source + payload.toString())
                        .getBytes(StandardCharsets.UTF_8)).toString();
                JSONArray old = new JSONArray(SecureStore.read(this));
                for (int i = 0; i < old.length(); i++) {
                    if (id.equals(old.getJSONObject(i).optString("record_id"))) return;
                }
                old.put(new JSONObject()
                        .put("metric", -1)
                        .put("origin", "HBandRaw")
                        .put("record_id", id)
                        .put("device", mac)
                        .put("source", source)
                        .put("received_at", System.currentTimeMillis())
                        .put("time", recordTime(item))
                        .put("payload", payload));
                SecureStore.write(this, old.toString());
            }
        } catch (Exception e) {
            status("No se pudo conservar el registro SDK: " + source);
        }
    }

    /**
     * Runs once, guarded by its flag: it writes a 60-minute period and removes next_due, so the
     * next scheduled start runs at once instead of waiting for an older due time.
     */
    private void migrateCadence() {
        // Aplica una sola vez la cadencia horaria y descarta la próxima sincronización planificada.
        SharedPreferences p = getSharedPreferences("nh_energy", MODE_PRIVATE);
        if (!p.getBoolean("v7232_60_applied", false)) {
            p.edit().putInt("period_minutes", 60).putBoolean("v7232_60_applied", true).apply();
            getSharedPreferences(SCHEDULE_PREF, MODE_PRIVATE).edit().remove("next_due").apply();
        }
    }

    /**
     * Single user-visible status line plus its update time, overwritten by every step of the
     * session.
     */
    private void status(String s) {
        getSharedPreferences("nh_sync_status", MODE_PRIVATE).edit().putString("status", s)
                .putLong("updated", System.currentTimeMillis()).apply();
    }
    /**
     * Records the last connection stage for diagnostics, falling back to an empty mac and the name
     * H7 when those are unset.
     */
    private void diagnosticEvent(String stage, String detail) {
        getSharedPreferences("nh_capability_trace", MODE_PRIVATE).edit()
                .putString("last_stage", stage).putString("last_detail", detail)
                .putLong("last_at", System.currentTimeMillis())
                .putString("last_mac", mac == null ? "" : mac)
                .putString("last_name", name == null ? "H7" : name).apply();
    }
    /**
     * Stores a per-sensor message with its own timestamp key and mirrors it to the general status.
     */
    private void sensorStatus(String key, String value) {
        getSharedPreferences("nh_sensor_diagnostics", MODE_PRIVATE).edit()
                .putString(key, value).putLong(key + "_at", System.currentTimeMillis()).apply();
        status(value);
    }

    /**
     * Creates the low-importance channel used by the foreground notification before any start
     * command arrives; the cadence migration runs first so scheduling below sees the updated
     * values.
     */
    @Override public void onCreate() {
        super.onCreate();
        migrateCadence();
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Sincronización de pulsera Vitalia", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Conexión Bluetooth activa para sincronizar la H7");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }

    /**
     * Builds the ongoing notification: tapping it reopens MainActivity, and its Detener action
     * sends ACTION_STOP back to this service. The two PendingIntents use different request codes
     * (0 and 1), so neither replaces the other.
     */
    private Notification notification(String text) {
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent stopIntent = new Intent(this, SyncService.class).setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(this, CHANNEL);
        return b.setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Vitalia · H7 activa")
                .setContentText(text).setOngoing(true).setContentIntent(pending)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener", stopPending).build();
    }
    /**
     * Updates notification 702 only while in the foreground; otherwise the text is dropped.
     */
    private void notice(String text) {
        if (foreground) ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(702, notification(text));
    }

    /**
     * Handles every start. ACTION_STOP turns background mode off, clears the schedule and shuts
     * down. Otherwise it may enter the foreground, resolves the device address, and either reports
     * an active session, waits for a due time, or starts a session. Returning START_STICKY only
     * when background mode is on lets the system restart the service, with a null intent, which
     * counts as a scheduled start.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            getSharedPreferences("nh_background", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
            getSharedPreferences(SCHEDULE_PREF, MODE_PRIVATE).edit().remove("next_due").apply();
            shutdown(); stopSelf(); return START_NOT_STICKY;
        }
        // Asks for a portal upload job on every non-stop start, independent of whether a Bluetooth
        // session follows.
        PortalUploadJobService.request(this);
        SharedPreferences background = getSharedPreferences("nh_background", MODE_PRIVATE);
        boolean continuous = background.getBoolean("enabled", false);
        // Foreground is entered only in continuous mode; if the platform refuses, the service
        // stops instead of running a long connection in the background.
        if (continuous && !foreground) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(702, notification("Conectando con H7…"),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                else startForeground(702, notification("Conectando con H7…"));
                foreground = true;
            } catch (Exception e) {
                status("No se pudo activar el servicio persistente: " + e.getClass().getSimpleName()); stopSelf(); return START_NOT_STICKY;
            }
        }
        int onlyMetric = intent == null ? -1 : intent.getIntExtra("only_metric", -1);
        // A null intent (a sticky restart) or ACTION_AUTO both count as scheduled starts.
        boolean scheduled = intent == null || ACTION_AUTO.equals(intent.getAction());
        String incomingMac = intent == null ? null : intent.getStringExtra("mac");
        String incomingName = intent == null ? null : intent.getStringExtra("name");
        // New values from the intent replace the remembered ones; empty strings are ignored.
        if (incomingMac != null && !incomingMac.isEmpty()) mac = incomingMac;
        if (incomingName != null && !incomingName.isEmpty()) name = incomingName;
        SharedPreferences paired = getSharedPreferences("nh_v5_paired_device", MODE_PRIVATE);
        // Falls back through the paired-device, battery and diagnostic preferences for the last
        // known address; with none found the service cannot connect and stops.
        if (mac == null || mac.isEmpty()) mac = paired.getString("mac", "");
        if (mac == null || mac.isEmpty()) mac = getSharedPreferences("nh_battery", MODE_PRIVATE).getString("mac", "");
        if (mac == null || mac.isEmpty()) mac = getSharedPreferences("nh_capability_trace", MODE_PRIVATE).getString("last_mac", "");
        if (name == null || name.isEmpty()) name = paired.getString("name", "H7");
        if (mac != null && !mac.isEmpty()) diagnosticEvent("Dispositivo identificado", "Identificador recibido por el servicio");
        if (mac == null || mac.isEmpty()) {
            shutdown();
            stopSelf();
            return START_NOT_STICKY;
        }
        // A second start during a session does not reconnect; it only refreshes the status.
        if (active) {
            status("Sincronización en curso");
            return continuous ? START_STICKY : START_NOT_STICKY;
        }
        // For a scheduled full sync in continuous mode, a next_due within the coming period means
        // it is not yet time: the timer is re-armed if missing and no connection is made. For
        // example, with next_due 20 minutes ahead the service waits; if next_due has passed or
        // lies more than 60 minutes ahead, a session starts now.
        if (scheduled && onlyMetric < 0 && continuous) {
            SharedPreferences schedule = getSharedPreferences(SCHEDULE_PREF, MODE_PRIVATE);
            long dueAt = schedule.getLong("next_due", 0);
            long now = System.currentTimeMillis();
            if (dueAt > now && dueAt <= now + nextPeriodMs()) {
                if (periodic == null) planNext(dueAt);
                return START_STICKY;
            }
        }
        // Any other start cancels the pending timer so it cannot start a second session later.
        if (periodic != null) {
            handler.removeCallbacks(periodic);
            periodic = null;
            waiting = false;
        }
        startSession(onlyMetric, scheduled && onlyMetric < 0);
        return continuous ? START_STICKY : START_NOT_STICKY;
    }
    /**
     * Resets per-session state and connects. phase, verified and ready go back to their start
     * values, and serial and sessionId are both incremented so callbacks from an earlier session
     * cannot match. The connect-state callback stops on a nonzero code; the notify callback marks
     * ready and posts verify. A 330-second watchdog stops a session that is still active after
     * about 329 seconds, giving the next plan a retry.
     */
    private void startSession(int metricHint, boolean periodic) {
        if (active) return;
        periodicLightSession = periodic;
        requestedMetric = metricHint;
        phase = 0;
        serial++;
        sessionId++;
        verified = false;
        sessionStart = System.currentTimeMillis();
        active = true;
        ready = false;
        diagnosticEvent("Conectando", "Intento de conexión iniciado");
        status("Conectando con H7…");
        notice("Sincronizando datos con H7…");
        sdk = VPOperateManager.getInstance();
        // Captured so the watchdog checks only the session it was posted for, not a later one.
        final long session = sessionId;
        try {
            sdk.init(getApplicationContext());
            sdk.connectDevice(mac, name == null ? "H7" : name, (c, p, d) -> {
                if (c != 0 && active) { status("Conexión fallida: " + c); stop(); }
            }, code -> {
                if (code == 0) {
                    ready = true;
                    diagnosticEvent("Bluetooth conectado", "Notificaciones activadas");
                    status("Conectado · verificando"); handler.post(this::verify);
                } else { status("No se activaron notificaciones: " + code); stop(); }
            });
        } catch (Exception e) { status("Error de conexión: " + e.getClass().getSimpleName()); stop(); }
        handler.postDelayed(() -> {
            if (active && sessionId == session && sessionStart > 0
                    && System.currentTimeMillis() - sessionStart >= 329000L) {
                status("Conexión agotada; se reintentará");
                stop();
            }
        }, 330000L);
    }

    /**
     * Looks up confirmDevicePwd by reflection with exactly seven parameters; the first five must
     * be listener interfaces, and each gets a Proxy. The proxy answers toString/hashCode/equals
     * itself and forwards the password status to the main thread, where CHECK_SUCCESS or
     * CHECK_AND_TIME_SUCCESS continues to the battery read and anything else stops. Capability
     * reports are handed to CapabilityReport, and a confirm timeout stops the session.
     */
    private void verify() {
        if (!ready) return;
        try {
            // confirmDevicePwd se busca por reflexión: los cinco primeros parámetros son listeners.
            Method m = null;
            for (Method x : sdk.getClass().getMethods())
                if (x.getName().equals("confirmDevicePwd") && x.getParameterCount() == 7) { m = x; break; }
            if (m == null) { status("Verificación SDK no disponible"); stop(); return; }
            Object[] args = new Object[7]; Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < 5; i++) {
                Class<?> t = types[i]; if (!t.isInterface()) { status("Versión SDK incompatible"); stop(); return; }
                args[i] = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (p, method, a) -> {
                    String n = method.getName();
                    if (n.equals("toString")) return "Vitalia SDK listener";
                    if (n.equals("hashCode")) return System.identityHashCode(p);
                    if (n.equals("equals")) return a != null && a.length > 0 && p == a[0];
                    if (n.equals("onPwdDataChange") && active) {
                        if (a == null || a.length == 0) return primitive(method.getReturnType());
                        if (a[0] == null) return primitive(method.getReturnType());
                        // The status enum is read by name through getmStatus and compared as a
                        // string, so no SDK enum type is needed here.
                        String s = String.valueOf(a[0].getClass().getMethod("getmStatus").invoke(a[0])); handler.post(() -> {
                            if (!active || verified) return;
                            if (s.equals("CHECK_SUCCESS") || s.equals("CHECK_AND_TIME_SUCCESS")) {
                                verified = true;
                                diagnosticEvent("Firmware verificado", "Autenticación del dispositivo correcta");
                                status("Pulsera verificada"); configureAutoMeasurementThenContinue();
                            } else { diagnosticEvent("Verificación rechazada", s); status("Verificación rechazada: " + s); stop(); }
                        });
                    }
                    if (a != null && a.length > 0 && a[0] != null && (n.equals("onFunctionSupportDataChange") || n.startsWith("onDeviceFunctionPackage"))) {
                        try { CapabilityReport.capture(getApplicationContext(), mac, n, a[0]); diagnosticEvent("Informe recibido", n); } catch (Exception ignored) {}
                    }
                    // A capabilities update time newer than sessionStart shows the capability
                    // report arrived in this session even though authentication did not complete,
                    // which picks the diagnostic message.
                    if (n.equals("onConnectionConfirmTimeout")) { boolean reported = getSharedPreferences("nh_firmware_capabilities", MODE_PRIVATE).getLong("updated", 0) > sessionStart; diagnosticEvent("Tiempo agotado", reported ? "Capacidades recibidas; autenticación no completada" : "No se recibieron capacidades en esta sesión"); status(reported ? "Capacidades recibidas · autenticación agotada" : "Verificación agotada"); stop(); }
                    return primitive(method.getReturnType());
                });
            }
            // The last two arguments are passed exactly as shown; the invoke runs with the five
            // listener proxies built above.
            args[5] = "0000"; args[6] = Boolean.FALSE; m.invoke(sdk, args);
        } catch (Exception e) { status("Error de verificación: " + e.getClass().getSimpleName()); stop(); }
    }
    private void configureAutoMeasurementThenContinue() { readBatteryThenContinue(); }

    /**
     * Reads the battery percentage, then continues to steps or to next(). The AtomicBoolean
     * ensures the continuation runs once, whether the battery callback or the 4-second fallback
     * fires first. Steps are read only when all metrics or steps, calories or distance (7, 9, 10)
     * are requested. phase is still 0, so the following next() starts at phase 1.
     */
    private void readBatteryThenContinue() {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Runnable continueToNextStage = () -> {
            if (!done.compareAndSet(false, true) || !active) return;
            if (requestedMetric < 0 || requestedMetric == 7 || requestedMetric == 9 || requestedMetric == 10)
                readSteps();
            else
                next();
        };
        handler.postDelayed(continueToNextStage, 4000L);
        try {
            sdk.readBattery(r -> {}, battery -> {
                if (battery != null && active) {
                    int percent = battery.getBatteryPercent();
                    // Only percentages in 0–100 are stored, together with the mac, which
                    // onStartCommand can reuse as a fallback address.
                    if (percent >= 0 && percent <= 100)
                        getSharedPreferences("nh_battery", MODE_PRIVATE).edit()
                                .putInt("percent", percent)
                                .putString("mac", mac)
                                .putLong("updated", System.currentTimeMillis()).apply();
                }
                handler.post(continueToNextStage);
            });
        } catch (Exception ignored) { handler.post(continueToNextStage); }
    }

    /**
     * Reads today's step summary and saves steps (7), distance (10) and calories (9) at the
     * current time when each lies in its range. The timeout runnable doubles as the completion
     * step: it advances only while serial still equals its token, and it bumps serial first so the
     * 13-second timer or a second call does nothing.
     */
    private void readSteps() {
        status("Leyendo actividad…");
        long token = ++serial;
        Runnable timeout = () -> { if (active && serial == token) { serial++; next(); } };
        handler.postDelayed(timeout, 13000L);
        try {
            // A nonzero write-response code means the request failed, so the session moves on
            // without waiting the full 13 seconds.
            sdk.readSportStep(c -> { if (c != 0) handler.post(timeout); },
                    data -> handler.post(() -> {
                        if (!active || serial != token) return;
                        if (data != null) {
                            if (data.getStep() >= 0 && data.getStep() <= 300000) save(7, data.getStep(), "Pasos");
                            if (data.getDis() > 0 && data.getDis() < 200000) save(10, data.getDis(), "Distancia (unidad SDK: comprobar)");
                            if (data.getKcal() > 0 && data.getKcal() < 30000) save(9, data.getKcal(), "Calorías (kcal)");
                        }
                        timeout.run();
                    }));
        } catch (Exception e) { status("Error de lectura de pasos"); timeout.run(); }
    }

    /**
     * Advances to the next phase that shouldRun allows and starts its read; each read later calls
     * next() again through its own finish or timeout. Phase 6 has no read and only passes on. Past
     * phase 10 it requests the portal upload and stops. For example, with requestedMetric 8 the
     * phases run are 3 (SpO₂ history) and 10 (live SpO₂), then the upload.
     */
    private synchronized void next() {
        if (!active) return;
        phase++;
        while (phase <= 10 && !shouldRun(phase)) phase++;
        if (phase == 1) readVendor("readSleepData", "onSleepDataChange", 6, "getAllSleepTime", 60, 24, "Sueño", 3);
        else if (phase == 2) readVendor("readHRVOrigin", "onHRVOriginListener", 1, "getHrvValue", 1, 500, "HRV", 2);
        else if (phase == 3) readVendor("readSpo2hOrigin", "onSpo2hOriginListener", 8, "getOxygenValue", 1, 100, "SpO₂", 2);
        else if (phase == 4) readHeart();
        else if (phase == 5) readSingle("startDetectTempture", "stopDetectTempture", 11, "Temperatura", 30, 30, 45, "getTempture");
        else if (phase == 6) next();
        else if (phase == 7) readGlucose();
        else if (phase == 8) readGeneralHistory();
        else if (phase == 9) readVendor("readSportModelOrigin", "onSportModelOrigin", -1, "", 1, 0, "Sesiones deportivas", 3);
        else if (phase == 10) readLiveSpO2();
        else { status("Lecturas guardadas · enviando al portal Vitalia…"); PortalUploadJobService.request(this); stop(); }
    }
    /**
     * Decides which phases a session runs: a light periodic session with no metric runs 1, 2, 3
     * and 8; a session with no metric runs all; a specific metric runs only the phases that
     * produce it, so phases 6 and 9 are skipped whenever a metric is given.
     */
    private boolean shouldRun(int phase) {
        if (periodicLightSession && requestedMetric < 0)
            return phase == 1 || phase == 2 || phase == 3 || phase == 8;
        if (requestedMetric < 0) return true;
        if (phase == 1) return requestedMetric == 6;
        if (phase == 2) return requestedMetric == 1;
        if (phase == 3) return requestedMetric == 8;
        if (phase == 4) return requestedMetric == 0;
        if (phase == 5) return requestedMetric == 11;
        if (phase == 7) return requestedMetric == 5;
        if (phase == 8) return requestedMetric == 0 || requestedMetric == 7 || requestedMetric == 9 || requestedMetric == 10;
        if (phase == 10) return requestedMetric == 8;
        return false;
    }

    // Llama por reflexión a una lectura del SDK (respuesta, listener, modo) y archiva cada registro recibido.
    @SuppressWarnings("unchecked")
    private void readVendor(String method, String callback, int metric, String getter, double divisor,
                            double max, String label, int mode) {
        // The 15-second timer advances the session if neither a completion callback nor an error
        // arrived first.
        status("Sincronizando " + label + "…"); long token = ++serial;
        handler.postDelayed(() -> { if (token == serial && active) { serial++; next(); } }, 15000);
        try {
            Method m = null;
            // Only the three-argument overload whose last parameter is int is used; its second
            // parameter type becomes the listener interface for the proxy.
            for (Method x : sdk.getClass().getMethods()) if (x.getName().equals(method) && x.getParameterCount() == 3 && x.getParameterTypes()[2] == int.class) { m = x; break; }
            if (m == null) { status(label + ": operación ausente en este SDK"); serial++; next(); return; }
            Class<?> t = m.getParameterTypes()[1];
            Object cb = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (p, mm, a) -> {
                String n = mm.getName(); if (n.equals("toString")) return label; if (n.equals("hashCode")) return System.identityHashCode(p); if (n.equals("equals")) return a != null && a.length > 0 && a[0] == p;
                if (!active || token != serial) return primitive(mm.getReturnType());
                // Every SDK data object (class under com.evmero.protocol.model.datas), whether
                // passed alone or in a List as the last argument, is archived raw before any value
                // is extracted.
                if (a != null && a.length > 0) { Object last = a[a.length - 1]; if (last instanceof List) for (Object item : (List<Object>) last) { if (item != null && item.getClass().getName().startsWith("com.evmero.protocol.model.datas.")) archive(method, item); } else if (last != null && last.getClass().getName().startsWith("com.evmero.protocol.model.datas.")) archive(method, last); }
                // For the named callback, the getter value is divided by divisor and saved only
                // when greater than 0 and at most max. Sleep minutes 450 with divisor 60 gives 7.5
                // hours, within max 24. For sleep the first argument is the day string; SpO₂
                // records also yield a heart rate in 35–220. With max 0, as for sport sessions, no
                // value passes, so those records are only archived.
                if (n.equals(callback) && a != null && a.length > 0) { Object rec = a[a.length - 1]; if (rec != null) { try { Object v = rec.getClass().getMethod(getter).invoke(rec); if (v instanceof Number) { double value = ((Number) v).doubleValue() / divisor; if (value > 0 && value <= max) { String day = metric == 6 && a[0] instanceof String ? (String) a[0] : null; saveHistorical(metric, value, label, rec, day); } } } catch (Exception ignored) {} if (metric == 8) try { Object hr = rec.getClass().getMethod("getHeartValue").invoke(rec); if (hr instanceof Number && ((Number) hr).intValue() >= 35 && ((Number) hr).intValue() <= 220) saveHistorical(0, ((Number) hr).intValue(), "Frecuencia cardíaca · registro de SpO₂", rec); } catch (Exception ignored) {} } }
                // Either completion callback ends this phase once; bumping serial makes the
                // pending timer and later callbacks no-ops.
                if (n.equals("onReadSleepComplete") || n.equals("onReadOriginComplete")) if (token == serial) { serial++; handler.post(this::next); }
                return primitive(mm.getReturnType());
            });
            // The empty write response ignores the request acknowledgment; progress comes only
            // through the proxy.
            m.invoke(sdk, (IBleWriteResponse) c -> {}, cb, mode);
        } catch (Exception e) { status(label + ": error " + e.getClass().getSimpleName() + ": " + e.getMessage()); serial++; next(); }
    }

    /**
     * Runs a live SpO₂ measurement for a fixed 35 seconds, saving every in-range value (70–100 %)
     * and in-range heart rate (35–220) at the current time. The finish runnable stops detection
     * with the same listener and advances once.
     */
    private void readLiveSpO2() {
        status("Midiendo oxígeno en sangre…"); long[] token = {++serial};
        com.evmero.protocol.listener.data.ISpo2hDataListener l = d -> {
                if (active && token[0] == serial && d != null) {
                    int spo2 = d.getValue(), hr = d.getRateValue();
                    if (spo2 >= 70 && spo2 <= 100) { save(8, spo2, "SpO₂ (medición HBand)"); sensorStatus("spo2", "SpO₂: " + spo2 + " %"); }
                    else sensorStatus("spo2", "SpO₂: estado " + d.getSpState() + "; valor " + spo2 + "; dispositivo " + d.getDeviceState());
                    if (hr >= 35 && hr <= 220) save(0, hr, "FC durante SpO₂");
                }
        };
        Runnable finish = () -> { if (active && token[0] == serial) { serial++; try { sdk.stopDetectSPO2H(r -> {}, l); } catch (Exception ignored) {} next(); } };
        handler.postDelayed(finish, 35000L);
        try { sdk.startDetectSPO2H(c -> { if (c != 0) sensorStatus("spo2", "SpO₂: solicitud no aceptada: " + c); }, l); } catch (Exception e) { status("SpO₂: función no disponible: " + e.getClass().getSimpleName()); finish.run(); }
    }

    /**
     * Starts live heart-rate detection. The first normal reading in 35–220 bpm is saved and
     * finishes the phase 1.2 seconds later; otherwise the 35-second cap finishes it. Abnormal
     * states only produce a diagnostic hint about wristband fit.
     */
    private void readHeart() {
        status("Leyendo frecuencia cardíaca…"); long[] token = {++serial};
        try { sdk.startDetectHeart(c -> { if (c != 0) sensorStatus("heart", "FC: pulsera rechazó la solicitud: " + c); },
                d -> { if (!active || token[0] != serial || d == null) return; int bpm = d.getData(); if (d.getHeartStatus() == EHeartStatus.STATE_HEART_NORMAL && bpm >= 35 && bpm <= 220) { save(0, bpm, "Frecuencia cardíaca"); sensorStatus("heart", "Frecuencia cardíaca: " + bpm + " lpm"); handler.postDelayed(() -> finishHeart(token[0]), 1200L); } else sensorStatus("heart", "FC: estado " + d.getHeartStatus() + "; valor " + bpm + ". Comprueba ajuste de pulsera y sensor."); });
            handler.postDelayed(() -> finishHeart(token[0]), 35000L);
        } catch (Exception e) { status("FC no disponible en esta sesión"); finishHeart(token[0]); }
    }
    /**
     * Called by both the early and the capped timer; the token check lets only the first one stop
     * detection and advance.
     */
    private void finishHeart(long token) { if (active && token == serial) { serial++; try { sdk.stopDetectHeart(r -> {}); } catch (Exception ignored) {} next(); } }

    /**
     * Generic start/stop measurement found by name through reflection. holder keeps the listener
     * proxy so the stop call receives the same object as the start call. On onDataChange each
     * getter is tried in order, and the first value within min..max is saved and finishes the
     * phase after 400 ms; otherwise the phase ends after the given seconds. For temperature,
     * getTempture 36.5 lies within 30–45 and is saved as metric 11.
     */
    private void readSingle(String start, String stop, int metric, String label, int seconds, double min, double max, String... getters) {
        status("Consultando " + label + "…"); long token = ++serial; Object[] holder = new Object[1];
        Runnable finish = () -> { if (active && serial == token) { serial++; try { for (Method s : sdk.getClass().getMethods()) if (s.getName().equals(stop) && s.getParameterCount() == 2) { s.invoke(sdk, (IBleWriteResponse) r -> {}, holder[0]); break; } } catch (Exception ignored) {} next(); } };
        handler.postDelayed(finish, seconds * 1000L);
        try { Method m = null; for (Method x : sdk.getClass().getMethods()) if (x.getName().equals(start) && x.getParameterCount() == 2) { m = x; break; }
            if (m == null) { sensorStatus("temperature", label + ": método no disponible"); finish.run(); return; } Class<?> t = m.getParameterTypes()[1];
            holder[0] = Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[]{t}, (p, mm, a) -> { String n = mm.getName(); if (n.equals("hashCode")) return System.identityHashCode(p); if (n.equals("equals")) return a != null && a.length > 0 && a[0] == p; if (n.equals("toString")) return "Vitalia " + label;
                if (n.equals("onDataChange") && active && serial == token && a != null && a.length > 0 && a[0] != null) { sensorStatus("temperature", label + ": respuesta sensor recibida; validando valor"); for (String g : getters) try { Object v = a[0].getClass().getMethod(g).invoke(a[0]); if (v instanceof Number && ((Number) v).doubleValue() >= min && ((Number) v).doubleValue() <= max) { save(metric, ((Number) v).doubleValue(), label + " (medición HBand)"); sensorStatus("temperature", label + ": " + ((Number) v).doubleValue()); handler.postDelayed(finish, 400); break; } } catch (Exception ignored) {} }
                return primitive(mm.getReturnType()); });
            m.invoke(sdk, (IBleWriteResponse) r -> {}, holder[0]);
        } catch (Exception e) { sensorStatus("temperature", label + ": lectura no compatible"); finish.run(); }
    }

    private void readBP() {
        status("Consultando presión arterial experimental…"); long token = ++serial; EBPDetectModel model = EBPDetectModel.DETECT_MODEL_PUBLIC;
        Runnable finish = () -> { if (active && token == serial) { serial++; try { sdk.stopDetectBP(r -> {}, model); } catch (Exception ignored) {} next(); } };
        handler.postDelayed(finish, 14000L);
        try { sdk.startDetectBP(r -> {}, d -> { if (d == null || !active || token != serial) return; int sbp = d.getHighPressure(), dbp = d.getLowPressure();
                if (sbp >= 70 && sbp <= 240 && dbp >= 40 && dbp <= 150 && sbp > dbp) { save(3, sbp, "Presión sistólica experimental"); save(4, dbp, "Presión diastólica experimental"); handler.postDelayed(finish, 400); } }, model);
        } catch (Exception e) { status("Presión arterial no compatible"); finish.run(); }
    }

    /**
     * Runs glucose detection for up to 13 seconds. Values from 2 to 33, treated as mmol/L as the
     * label states, are saved multiplied by 18.0182; for example 5.5 is stored as about 99.1.
     * Errors only update the status; the timer always advances the session.
     */
    private void readGlucose() {
        status("Consultando glucosa experimental (si H7 lo admite)…"); long token = ++serial;
        IBloodGlucoseChangeListener l = new IBloodGlucoseChangeListener() {
            public void onBGMultipleAdjustingReadFailed() {}
            public void onBGMultipleAdjustingReadSuccess(boolean b, com.evmero.protocol.model.datas.MealInfo a, com.evmero.protocol.model.datas.MealInfo a2, com.evmero.protocol.model.datas.MealInfo a3) {}
            public void onBGMultipleAdjustingSettingFailed() {} public void onBGMultipleAdjustingSettingSuccess() {}
            public void onBloodGlucoseAdjustingReadFailed() {} public void onBloodGlucoseAdjustingReadSuccess(boolean a, float b) {}
            public void onBloodGlucoseAdjustingSettingFailed() {} public void onBloodGlucoseAdjustingSettingSuccess(boolean a, float b) {} public void onBloodGlucoseStopDetect() {}
            public void onDetectError(int c, EBloodGlucoseStatus s) { status("Glucosa: sensor no disponible o error " + c); }
            public void onBloodGlucoseDetect(int c, float value, EBloodGlucoseRiskLevel r) { if (active && token == serial && value >= 2 && value <= 33) save(5, value * 18.0182, "Glucosa estimada (SDK mmol/L convertido a mg/dL; NO DIAGNÓSTICA)"); }
        };
        Runnable finish = () -> { if (active && token == serial) { serial++; try { sdk.stopBloodGlucoseDetect(r -> {}, l); } catch (Exception ignored) {} next(); } };
        handler.postDelayed(finish, 13000L);
        try { sdk.startBloodGlucoseDetect(r -> {}, l); } catch (Exception e) { status("Glucosa no compatible"); finish.run(); }
    }

    /**
     * Default return value for proxy handlers: a handler returning null for a primitive return
     * type would throw, so boolean gets false, char '\0', long 0L, float 0f, double 0d, other
     * primitives Integer 0, and void or reference types null.
     */
    private static Object primitive(Class<?> t) {
        if (!t.isPrimitive() || t == void.class) return null;
        if (t == boolean.class) return false; if (t == char.class) return '\0';
        if (t == long.class) return 0L; if (t == float.class) return 0f; if (t == double.class) return 0d;
        return 0;
    }

    /**
     * Arms the single delayed start for the next automatic session, replacing any earlier one. The
     * wait is at least one second and is shown rounded up to whole minutes; for example, 90,000 ms
     * becomes (90,000 + 59,999) / 60,000 = 2 minutes. When it fires, it starts a light session
     * only if background mode is still on and the service is still in the foreground.
     */
    private void planNext(long due) {
        if (periodic != null) handler.removeCallbacks(periodic);
        waiting = true;
        long wait = Math.max(1000, due - System.currentTimeMillis());
        long minutes = (wait + MINUTE_MS - 1) / MINUTE_MS;
        notice("H7 en espera · próxima sincronización en " + minutes + " min");
        status("Próxima sincronización automática en " + minutes + " min");
        periodic = () -> {
            waiting = false; periodic = null;
            if (getSharedPreferences("nh_background", MODE_PRIVATE).getBoolean("enabled", false) && foreground) startSession(-1, true);
        };
        handler.postDelayed(periodic, wait);
    }

    /**
     * Ends an active session: invalidates all pending tokens and disconnects. In background mode
     * it records the finish time, stores next_due one period ahead, and plans it; otherwise the
     * service stops itself. Calling it when not active does nothing, so several timeouts racing to
     * stop are harmless.
     */
    private void stop() {
        if (!active) return; active = false; ready = false; serial++;
        try { if (sdk != null) sdk.disconnectWatch(r -> {}); } catch (Exception ignored) {}
        if (getSharedPreferences("nh_background", MODE_PRIVATE).getBoolean("enabled", false) && foreground) {
            long now = System.currentTimeMillis(); long due = now + nextPeriodMs();
            getSharedPreferences(SCHEDULE_PREF, MODE_PRIVATE).edit().putLong("last_finished", now).putLong("next_due", due).apply();
            planNext(due);
        } else stopSelf();
    }

    /**
     * Unconditional teardown used by ACTION_STOP, a missing address and onDestroy: unlike stop()
     * it cancels the planned session, writes no schedule, and leaves the foreground.
     */
    private void shutdown() {
        active = false; ready = false; serial++;
        if (periodic != null) handler.removeCallbacks(periodic);
        periodic = null; waiting = false;
        try { if (sdk != null) sdk.disconnectWatch(r -> {}); } catch (Exception ignored) {}
        if (foreground) { stopForeground(STOP_FOREGROUND_REMOVE); foreground = false; }
    }

    @Override public void onDestroy() { shutdown(); super.onDestroy(); }
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Reads the device's stored history through readAllHealthData with a 60-second cap. Sleep,
     * five-minute and half-hour records are archived raw on the main thread; sleep minutes within
     * one day become hours (metric 6), and five-minute records yield heart rate (35–220) and
     * temperature (30–43) at their own recorded times. A complete read stores last_history_read.
     */
    private void readGeneralHistory() {
        status("Leyendo historial general de la pulsera…");
        long completionToken = ++serial;
        Runnable finish = () -> { if (active && serial == completionToken) { serial++; next(); } };
        handler.postDelayed(finish, MINUTE_MS);
        try {
            sdk.readAllHealthData(new com.evmero.protocol.listener.data.IAllHealthDataListener() {
                @Override public void onSleepDataChange(String day, com.evmero.protocol.model.datas.SleepData item) {
                    handler.post(() -> {
                        if (!active || serial != completionToken || item == null) return;
                        archive("sleep", item);
                        int minutes = item.getAllSleepTime();
                        if (minutes > 0 && minutes <= 24 * 60) saveHistorical(6, minutes / 60.0, "Sueño", item, day);
                    });
                }
                @Override public void onReadSleepComplete() {}
                @Override public void onOringinFiveMinuteDataChange(com.evmero.protocol.model.datas.OriginData item) {
                    handler.post(() -> {
                        if (!active || serial != completionToken || item == null) return;
                        archive("origin_five_minute", item);
                        int bpm = item.getRateValue();
                        if (bpm >= 35 && bpm <= 220) saveHistorical(0, bpm, "FC histórica", item);
                        double temperature = item.getTemperature();
                        if (temperature >= 30 && temperature <= 43)
                            saveHistorical(11, temperature, "Temperatura histórica", item);
                    });
                }
                @Override public void onOringinHalfHourDataChange(com.evmero.protocol.model.datas.OriginHalfHourData item) {
                    handler.post(() -> {
                        if (!active || serial != completionToken || item == null) return;
                        archive("origin_half_hour", item);
                    });
                }
                // Only a completed read updates last_history_read; a timeout leaves it unchanged,
                // so the next light session does not take the 24-hour path based on an unfinished
                // read.
                @Override public void onReadOriginComplete() {
                    getSharedPreferences(SCHEDULE_PREF, MODE_PRIVATE).edit().putLong("last_history_read", System.currentTimeMillis()).apply();
                    handler.post(finish);
                }
                @Override public void onReadTimeout(int code) { handler.post(finish); }
                @Override public void onProgress(float progress) {}
            }, periodicLightSession && System.currentTimeMillis()
                    - getSharedPreferences(SCHEDULE_PREF, MODE_PRIVATE).getLong("last_history_read", 0) <= 24L * 60L * MINUTE_MS
                    ? 1
                    : 3);
        } catch (Exception e) { finish.run(); }
    }

    /**
     * Fixed one-hour period, used both for the scheduled-start window in onStartCommand and for
     * next_due in stop().
     */
    private long nextPeriodMs() { return 60L * MINUTE_MS; }
}
