package com.velvetor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.inuker.bluetooth.library.BluetoothClient;
import com.velvetor.platform.AndroidKeyStoreStandIn;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import wristband.WristbandStandIn;

/** The wristband jobs, started from MainActivity against the wristband stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WristbandJobsTest {
    private static final String MAC = "00:00:5E:00:53:01";
    private final Context context = RuntimeEnvironment.getApplication();
    private final WristbandStandIn band = new WristbandStandIn();

    @Before public void attach() {
        AndroidKeyStoreStandIn.install();
        BluetoothClient.attach(MAC, band);
    }

    @After public void detach() { BluetoothClient.attach(MAC, null); }


    private static void run(int seconds) {
        for (int i = 0; i < seconds; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private Set<Integer> savedMetrics() throws Exception {
        JSONArray saved = new JSONArray(SecureStore.read(context));
        Set<Integer> metrics = new HashSet<>();
        for (int i = 0; i < saved.length(); i++) metrics.add(saved.getJSONObject(i).getInt("metric"));
        return metrics;
    }

    @Test public void deviceScreenVerifiesAndRemembersTheBandThenRunsBackgroundMonitoring() throws Exception {
        Activity device = Screens.open("Dispositivo");
        for (int i = 0; i < 100 && Screens.find(device.getWindow().getDecorView(), "pasos cifrados") == null; i++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Steps pressed again while the sync is on its way to sleep must not advance it a second time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Screens.find(device.getWindow().getDecorView(), "Leer y guardar pasos").performClick();
        run(10);
        String log = ((TextView) Screens.find(device.getWindow().getDecorView(), "Registro de pruebas")).getText().toString();
        assertEquals(2, log.split("Sincronización terminada").length);
        assertEquals(Set.of(7, 6, 1, 8), savedMetrics());
        assertEquals(MAC, context.getSharedPreferences("nh_v5_paired_device", 0).getString("mac", ""));
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(device).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Activity salud = Screens.open("Salud");
        Screens.find(salud.getWindow().getDecorView(), "✓ Pulsera Aurora").performClick();
        assertEquals(MAC, shadowOf(salud).getNextStartedService().getStringExtra("mac"));
        Screens.find(device.getWindow().getDecorView(), "Monitorización en segundo plano").performClick();
        Intent start = shadowOf(device).getNextStartedService();
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        run(120);
        assertTrue(savedMetrics().contains(0));
        assertTrue(context.getSharedPreferences("nh_sync_status", 0).getString("status", "").startsWith("Próxima sincronización automática"));
        service.withIntent(shadowOf(shown.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertFalse(context.getSharedPreferences("nh_background", 0).getBoolean("enabled", true));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test public void measuringHeartRateRunsTheSyncServiceAndShowsTheReading() throws Exception {
        Activity detail = Screens.open("Frecuencia cardíaca");
        Screens.find(detail.getWindow().getDecorView(), "Medir ahora").performClick();
        Intent start = shadowOf(detail).getNextStartedService();
        Robolectric.buildService(SyncService.class, start).create().startCommand(0, 1);
        run(20);
        assertTrue(savedMetrics().contains(0));
        assertNotNull(Screens.find(detail.getWindow().getDecorView(), "72"));
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        assertTrue(!jobs.getAllPendingJobs().isEmpty());
    }

    @Test public void fullSyncStoresEveryReadingAndTheDiagnosisShowsTheReportedFunctions() throws Exception {
        Robolectric.buildService(SyncService.class, new Intent().putExtra("mac", MAC)).create().startCommand(0, 1);
        run(120);
        assertTrue(savedMetrics().containsAll(Set.of(0, 1, 5, 6, 7, 8, 9, 10, 11)));
        JSONArray saved = new JSONArray(SecureStore.read(context));
        for (int i = 0; i < saved.length(); i++)
            if (saved.getJSONObject(i).getInt("metric") == 10) assertEquals(3.9, saved.getJSONObject(i).getDouble("value"), 0.001);
        Activity diagnosis = Screens.open("Diagnóstico de la pulsera");
        assertNotNull(Screens.find(diagnosis.getWindow().getDecorView(), "1/5 paquetes"));
        assertNotNull(Screens.find(diagnosis.getWindow().getDecorView(), "ANUNCIADA  ·  Interfaz SDK encontrada"));
        assertNotNull(Screens.find(diagnosis.getWindow().getDecorView(), "NO ANUNCIADA"));
    }

    @Test public void aWrongPinStopsTheSessionBeforeAnyReading() throws Exception {
        band.pin = "1234";
        Robolectric.buildService(SyncService.class, new Intent().putExtra("mac", MAC)).create().startCommand(0, 1);
        run(30);
        assertEquals("Verificación rechazada: CHECK_FAIL", context.getSharedPreferences("nh_sync_status", 0).getString("status", ""));
        assertTrue(savedMetrics().isEmpty());
    }

    @Test public void anUnwornBandGivesNoHeartRate() throws Exception {
        band.worn = false;
        Robolectric.buildService(SyncService.class, new Intent().putExtra("mac", MAC).putExtra("only_metric", 0))
                .create().startCommand(0, 1);
        run(60);
        JSONArray saved = new JSONArray(SecureStore.read(context));
        for (int i = 0; i < saved.length(); i++)
            assertTrue(saved.getJSONObject(i).getInt("metric") != 0 || saved.getJSONObject(i).getBoolean("historical"));
    }

    @Test public void aSilentOrMissingBandEndsTheSession() throws Exception {
        BluetoothClient.attach(MAC, frame -> java.util.List.of());
        Robolectric.buildService(SyncService.class, new Intent().putExtra("mac", MAC)).create().startCommand(0, 1);
        run(15);
        assertEquals("Verificación agotada", context.getSharedPreferences("nh_sync_status", 0).getString("status", ""));
        BluetoothClient.attach(MAC, null);
        Robolectric.buildService(SyncService.class, new Intent().putExtra("mac", MAC)).create().startCommand(0, 1);
        run(2);
        assertEquals("Conexión fallida: -1", context.getSharedPreferences("nh_sync_status", 0).getString("status", ""));
    }
}
