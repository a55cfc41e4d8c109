/*
 * Drives a HBand-SDK wristband through a fixed sequence of connect, PIN verification and an
 * automatic chain of reads that saves each accepted value into the JSON array kept through
 * SecureStore. Connecting is started automatically after start-up, and a confirmed notification
 * channel triggers verification, whose reply triggers the sync. The sync reads steps and then
 * three vendor readings chosen by phase. Every read is guarded by a 16-second timeout that is tied
 * to a generation counter, so a late timeout or a late completion cannot advance the phase twice.
 * All SDK callbacks report through status, which hops to the UI thread.
 */
package com.velvetor.sync;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.evmero.protocol.VPOperateManager;
import com.evmero.protocol.listener.base.IBleWriteResponse;
import com.evmero.protocol.model.datas.SportData;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Conexión BLE con la pulsera mediante el SDK HBand. */
public final class HBandActivity extends Activity {
    /**
     * The SDK singleton is shared by every step; connect must succeed before verify, and verify
     * before any read.
     */
    private final VPOperateManager manager = VPOperateManager.getInstance();
    private TextView state;
    private TextView log;
    private Button verify;
    private Button steps;
    private String mac;
    private String name;
    private boolean ready = false;
    private boolean verified = false;
    private boolean syncing = false;
    /**
     * Sync step counter: 0 means steps, 1 to 3 mean the vendor reads, and higher values end the
     * sync.
     */
    private int phase = 0;
    /**
     * Every pending timeout captures its own value of this counter and fires only if the counter
     * is unchanged, so bumping it cancels whichever timeout is outstanding.
     */
    private long generation = 0L;
    /** Generation the running sync's own step read started under; only that read ends phase 0. */
    private long stepsGeneration = -1L;
    private final Handler queue = new Handler(Looper.getMainLooper());
    private final Runnable autoStart = () -> connect();

    /**
     * Safe to call from SDK callback threads, because both the visible state line and the
     * cumulative log are updated on the UI thread.
     */
    private void status(String message) {
        runOnUiThread(() -> {
            state.setText(message);
            log.append("\n" + message);
        });
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        mac = getIntent().getStringExtra("mac");
        name = getIntent().getStringExtra("name");
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(28, 24, 28, 24);
        Brand.page(content);
        Brand.logo(this, content);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        TextView title = new TextView(this);
        title.setText("Mi pulsera SPOVAN");
        title.setTextColor(Brand.DARK);
        title.setTextSize(22);
        content.addView(title);
        state = new TextView(this);
        state.setText("Dispositivo: " + (name == null ? "" : name) + "\nPreparando...");
        content.addView(state); Brand.status(state);
        Button connect = new Button(this); connect.setText("Conectar mediante SDK HBand"); Brand.button(this, connect, true); content.addView(connect);
        connect.setOnClickListener(v -> connect());
        verify = new Button(this); verify.setText("Verificar dispositivo (HBand)"); Brand.button(this, verify, true); content.addView(verify);
        verify.setEnabled(false); verify.setOnClickListener(v -> verify());
        steps = new Button(this); steps.setText("Leer y guardar pasos"); Brand.button(this, steps, true); content.addView(steps);
        steps.setEnabled(false); steps.setOnClickListener(v -> readSteps());
        Button journal = new Button(this); journal.setText("Abrir historial cifrado"); Brand.button(this, journal, false); content.addView(journal);
        journal.setOnClickListener(v -> startActivity(new Intent(this, JournalActivity.class)));
        Button disconnect = new Button(this); disconnect.setText("Desconectar"); Brand.button(this, disconnect, false); content.addView(disconnect);
        // Clearing the flags and disabling both buttons forces a new connect and verify before
        // anything can be read again.
        disconnect.setOnClickListener(v -> { manager.disconnectWatch(code -> status("Desconectado")); ready = false; verified = false; steps.setEnabled(false); verify.setEnabled(false); });
        // Background monitoring keeps SyncService in the foreground with hourly sessions; turning it
        // off sends the same stop as the notification's action.
        Switch background = new Switch(this); background.setText("Monitorización en segundo plano"); background.setTextColor(Brand.DARK); content.addView(background);
        background.setChecked(getSharedPreferences("nh_background", MODE_PRIVATE).getBoolean("enabled", false));
        background.setOnCheckedChangeListener((v, on) -> {
            getSharedPreferences("nh_background", MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
            if (on) startForegroundService(new Intent(this, SyncService.class).setAction(SyncService.ACTION_START).putExtra("mac", mac).putExtra("name", name));
            else startService(new Intent(this, SyncService.class).setAction(SyncService.ACTION_STOP));
        });
        log = new TextView(this); log.setText("Registro de pruebas. No utilizar con pacientes."); content.addView(log);
        setContentView(scroll);
        // A missing address only produces a message, and connect later returns without acting.
        if (mac == null || mac.isEmpty()) status("Falta dirección BLE. Vuelve a buscar la pulsera.");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 1);
        try {
            manager.init(getApplicationContext());
            // Connecting starts automatically 600 ms after the SDK is initialised; the same
            // runnable is also reached through the Connect button.
            queue.postDelayed(autoStart, 600);
        }
        catch (Exception error) { status("Error inicializando SDK: " + error.getMessage()); }
    }

    private void connect() {
        if (mac == null || mac.isEmpty()) return;
        // Any earlier session state is dropped first, so a reconnect always requires a fresh
        // verification.
        ready = false; verified = false; verify.setEnabled(false); steps.setEnabled(false);
        status("Conectando con HBand...");
        try {
            // The first callback reports the BLE link only; readiness is decided by the second
            // callback, which reports whether notifications were enabled.
            manager.connectDevice(mac, name == null ? "" : name, (code, profile, connected) ->
                status(code == 0 ? "BLE conectado. Esperando notificaciones..." : "Falló conexión HBand: " + code),
                code -> {
                    ready = code == 0;
                    status(ready ? "Notificaciones HBand activas. Verificación automática..." : "No se activaron notificaciones: " + code);
                    // The button is updated and verify is started on the UI thread, and only when
                    // the notification code was 0.
                    runOnUiThread(() -> { verify.setEnabled(ready); if (ready) verify(); });
                });
        } catch (Exception error) { status("No se pudo conectar: " + error.getMessage()); }
    }

    private void verify() {
        if (!ready) { status("La pulsera todavía no está lista"); return; }
        verified = false; steps.setEnabled(false); status("Verificando con HBand (PIN predeterminado 0000)...");
        try {
            Method selected = null;
            // confirmDevicePwd is found by reflection, matching its name and a count of exactly
            // seven parameters, so it can be called without compiling against its callback types.
            for (Method candidate : manager.getClass().getMethods()) {
                if (candidate.getName().equals("confirmDevicePwd") && candidate.getParameterCount() == 7) { selected = candidate; break; }
            }
            if (selected == null) { status("SDK incompatible: no se encontró confirmDevicePwd con 7 argumentos"); return; }
            Class<?>[] types = selected.getParameterTypes();
            Object[] arguments = new Object[7];
            // The first five parameters must be listener interfaces; each one is filled with a
            // dynamic proxy, and any non-interface type aborts verification.
            for (int index = 0; index < 5; index++) {
                final int slot = index;
                if (!types[index].isInterface()) { status("Firma HBand inesperada en callback " + index); return; }
                arguments[index] = Proxy.newProxyInstance(types[index].getClassLoader(), new Class<?>[]{types[index]},
                    (proxy, method, extra) -> {
                        String event = method.getName();
                        // Proxies also receive the Object methods, so toString, hashCode and
                        // equals are answered here by identity.
                        if (event.equals("toString")) return "NH-HBand-callback-" + slot;
                        if (event.equals("hashCode")) return System.identityHashCode(proxy);
                        if (event.equals("equals")) return proxy == extra[0];
                        if (event.equals("onConnectionConfirmTimeout")) { verified = false; status("Tiempo agotado al verificar. Reintenta."); }
                        else if (event.equals("onPwdDataChange")) {
                            if (extra != null && extra.length > 0) {
                                try {
                                    // The password state is read reflectively as well and only
                                    // logged; a missing getter is ignored and does not stop
                                    // verification.
                                    status("Estado contraseña: " + extra[0].getClass().getMethod("getDevicePwdState").invoke(extra[0]));
                                } catch (Exception ignored) {}
                            }
                            // Any onPwdDataChange, whatever state it reports, counts as verified
                            // and starts the sync chain on the UI thread.
                            // The verified band is remembered as the paired one the other screens use.
                            getSharedPreferences("nh_v5_paired_device", MODE_PRIVATE).edit().putString("mac", mac).putString("name", name).apply();
                            verified = true; status("HBand: respuesta de verificación recibida. Iniciando sincronización automática."); runOnUiThread(() -> { steps.setEnabled(true); startSync(); });
                        } else if (event.equals("onResponse") && extra != null && extra.length > 0) status("Comando de verificación: " + extra[0]);
                        else if (event.equals("onFunctionSupportDataChange")) status("HBand: funciones del dispositivo recibidas");
                        return null;
                    });
            }
            // The last two arguments are the PIN string shown in the status message and a boolean
            // flag passed unchanged.
            arguments[5] = "0000";
            arguments[6] = false;
            selected.invoke(manager, arguments);
        } catch (Exception error) { status("Fallo de verificación: " + error.getClass().getSimpleName() + " - " + error.getMessage()); }
    }

    private void startSync() {
        // A sync that is already running is never restarted, so repeated verification replies do
        // not stack chains.
        if (syncing) return;
        syncing = true; phase = 0;
        status("Sincronizando pasos, sueño, HRV y oxígeno disponible...");
        final long self = ++generation;
        stepsGeneration = self;
        // Steps get their own timeout: after 16 s, if the sync is still in phase 0 and nothing has
        // bumped the counter, the chain moves on without a step value.
        queue.postDelayed(() -> { if (syncing && phase == 0 && self == generation) { generation++; status("Pasos: tiempo de espera agotado"); nextPhase(); } }, 16000);
        readSteps();
    }

    private void nextPhase() {
        // Leaving phase 0 bumps the counter, which invalidates the step timeout armed in
        // startSync.
        if (phase == 0) generation++;
        // The phase is advanced inside the delayed runnable, 750 ms later, so each read starts
        // only after that pause. Example: finishing steps gives phase 1 (label Sueño), then 2
        // (HRV), then 3 (SpO2), and phase 4 clears syncing.
        queue.postDelayed(() -> {
            phase++;
            if (phase == 1) readVendor("readSleepData", "onSleepDataChange", 6, "getAllSleepTime", 60.0, 1440.0, "Sueño", 3);
            else if (phase == 2) readVendor("readHRVOrigin", "onHRVOriginListener", 1, "getHrvValue", 1.0, 500.0, "HRV", 2);
            else if (phase == 3) readVendor("readSpo2hOrigin", "onSpo2hOriginListener", 8, "getOxygenValue", 1.0, 100.0, "SpO2", 2);
            else { syncing = false; status("Sincronización terminada. Vuelve a Salud para ver los datos."); }
        }, 750);
    }

    /**
     * Reads one vendor value reflectively: the method is looked up by name, the listener is
     * proxied, each payload is passed through accessor, divided by divisor and kept only inside
     * (0, maximum], and metric is the id it is saved under.
     */
    private void readVendor(String methodLabel, String listenerLabel, int metric, String accessor,
                            double divisor, double maximum, String label, int sync) {
        status("Consultando " + label + "...");
        final long self = ++generation;
        // The timeout is armed before the read starts; both the completion event and every failure
        // path bump the counter before calling nextPhase, so each phase advances exactly once.
        queue.postDelayed(() -> { if (self == generation) { generation++; status(label + ": tiempo de espera agotado"); nextPhase(); } }, 16000);
        try {
            Method selected = null;
            for (Method candidate : manager.getClass().getMethods()) {
                // Only a three-parameter overload with an int last parameter is accepted; its
                // second parameter is taken as the listener type.
                if (candidate.getName().equals(methodLabel) && candidate.getParameterCount() == 3 && candidate.getParameterTypes()[2] == int.class) { selected = candidate; break; }
            }
            if (selected == null) { generation++; status(label + ": no disponible en SDK"); nextPhase(); return; }
            Class<?> callbackType = selected.getParameterTypes()[1];
            Object callback = Proxy.newProxyInstance(callbackType.getClassLoader(), new Class<?>[]{callbackType}, (proxy, method, extra) -> {
                String event = method.getName();
                if (event.equals("hashCode")) return System.identityHashCode(proxy);
                if (event.equals("toString")) return label + " listener";
                if (event.equals("equals")) return extra != null && extra.length > 0 && extra[0] == proxy;
                if (event.equals(listenerLabel) && extra != null && extra.length > 0) {
                    // The last callback argument is treated as the data object. Example: for
                    // sleep, a raw getAllSleepTime of 480 becomes 480 / 60.0 = 8.0, which lies
                    // within 1440 and is saved; a raw 0 is skipped.
                    Object payload = extra[extra.length - 1];
                    if (payload != null) {
                        try {
                            Object raw = payload.getClass().getMethod(accessor).invoke(payload);
                            if (raw instanceof Number) {
                                double value = ((Number) raw).doubleValue() / divisor;
                                if (value > 0.0 && value <= maximum) saveMetric(metric, value, label);
                            }
                        } catch (Exception error) { status(label + ": formato no compatible"); }
                    }
                }
                // Either completion event advances the chain, but only while this read's timeout
                // is still current.
                if ((event.equals("onReadSleepComplete") || event.equals("onReadOriginComplete")) && self == generation) { generation++; nextPhase(); }
                // Listener methods with primitive return types need a non-null value from the
                // proxy, because a null cannot be unboxed.
                return defaultPrimitive(method.getReturnType());
            });
            // The sync argument comes from the phase table, which passes 3 for the sleep read and
            // 2 for HRV and SpO2; a rejected write is only logged and is left to the timeout.
            selected.invoke(manager, (IBleWriteResponse) code -> { if (code != 0) status(label + ": comando rechazado (" + code + ")"); }, callback, sync);
        } catch (Exception error) { generation++; status(label + ": error al iniciar lectura: " + error.getClass().getSimpleName()); nextPhase(); }
    }

    /** Valor neutro que un proxy debe devolver para el tipo de retorno dado. */
    private Object defaultPrimitive(Class<?> type) {
        // Boolean gets false, char gets NUL, long, float and double get their own zero, and the
        // remaining numeric types get an int 0; void and reference types get null.
        if (type.isPrimitive() && type != void.class) {
            if (type == boolean.class) return false;
            if (type == char.class) return '\0';
            if (type == long.class) return 0L;
            if (type == float.class) return 0.0F;
            if (type == double.class) return 0.0;
            return 0;
        }
        return null;
    }

    private void saveMetric(int metric, double value, String label) {
        try {
            JSONArray old = new JSONArray(SecureStore.read(this));
            JSONArray next = new JSONArray();
            // Locale.ROOT fixes the digit form, while the day still follows the device's default
            // time zone.
            String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
            // Rewrites the array keeping one entry per metric, device and local day for HBand: an
            // entry is copied unless all four match, so a new reading replaces that day's earlier
            // one. Null or non-object elements are dropped.
            for (int index = 0; index < old.length(); index++) {
                JSONObject item = old.optJSONObject(index);
                if (item != null && (item.optInt("metric", -1) != metric || !"HBand".equals(item.optString("origin"))
                        || !day.equals(item.optString("day")) || !mac.equals(item.optString("device")))) next.put(item);
            }
            JSONObject point = new JSONObject();
            point.put("time", System.currentTimeMillis());
            point.put("day", day);
            point.put("metric", metric);
            point.put("value", value);
            point.put("origin", "HBand");
            point.put("device", mac);
            point.put("notes", label + " vía SDK; uso de bienestar, no diagnóstico");
            next.put(point);
            SecureStore.write(this, next.toString());
            status(label + " registrado: " + value);
        } catch (Exception error) {
            status("Error guardando " + label + ": " + error.getMessage());
        }
    }

    private void readSteps() {
        // Reading is refused until verify has set verified, whether started from the button or by
        // startSync.
        if (!verified) { status("Primero verifica el dispositivo"); return; }
        steps.setEnabled(false); status("Leyendo pasos... ");
        final long self = generation;
        try {
            manager.readSportStep(code -> {
                // A non-zero write code is the only way this callback moves the sync on; a code of
                // 0 leaves it to the data callback or to the timeout.
                if (code != 0) {
                    status("Fallo escritura comando: " + code);
                    stepsDone(self);
                }
            }, (SportData data) -> {
                if (data == null) { status("Lectura vacía"); runOnUiThread(() -> steps.setEnabled(true)); stepsDone(self); return; }
                int value = data.getStep();
                // Counts from 0 to 300000 are accepted, so a count of 12000 is stored under metric
                // 7. Every exit path, including rejection, re-enables the button and advances a
                // running sync whose own step read this is, so the chain never waits on a failed
                // read.
                if (value < 0 || value > 300000) { status("Conteo fuera de rango"); runOnUiThread(() -> steps.setEnabled(true)); stepsDone(self); return; }
                try {
                    JSONArray old = new JSONArray(SecureStore.read(this));
                    JSONArray next = new JSONArray();
                    long now = System.currentTimeMillis();
                    String day = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(now));
                    for (int index = 0; index < old.length(); index++) {
                        JSONObject item = old.optJSONObject(index);
                        // This uses the same day, device and origin replacement rule as
                        // saveMetric, fixed to metric 7.
                        if (item != null && (item.optInt("metric", -1) != 7 || !"HBand".equals(item.optString("origin"))
                                || !day.equals(item.optString("day")) || !mac.equals(item.optString("device")))) {
                            next.put(item);
                        }
                    }
                    JSONObject point = new JSONObject();
                    point.put("time", now);
                    point.put("day", day);
                    point.put("metric", 7);
                    point.put("value", value);
                    point.put("origin", "HBand");
                    point.put("device", mac);
                    point.put("notes", "Lectura automática HBand");
                    next.put(point);
                    SecureStore.write(this, next.toString());
                    status("Guardados " + value + " pasos cifrados localmente.");
                } catch (Exception error) { status("Error de almacenamiento: " + error.getMessage()); }
                runOnUiThread(() -> steps.setEnabled(true)); stepsDone(self);
            });
        } catch (Exception error) { status("Error de lectura: " + error.getMessage()); runOnUiThread(() -> steps.setEnabled(true)); stepsDone(self); }
    }

    /**
     * Moves a running sync past steps only for the step read it started and only while that read's
     * timeout is current, so a late reply or a press of the steps button cannot advance it twice.
     */
    private void stepsDone(long self) { if (syncing && self == stepsGeneration && self == generation) nextPhase(); }

    @Override protected void onDestroy() {
        // Pending connect, phase and timeout runnables are dropped; disconnect errors are
        // swallowed so that destruction always reaches super.onDestroy.
        queue.removeCallbacksAndMessages(null);
        try { manager.disconnectWatch(code -> {}); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
