package com.velvetor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.Metadata;
import android.health.connect.datatypes.StepsRecord;

import com.velvetor.platform.HealthConnectStandIn;
import com.velvetor.portal.PortalServer;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Salud: choosing the watch imports its Health Connect records and queues them for the portal. */
@RunWith(RobolectricTestRunner.class)
public class HealthSourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalServer portal;

    @After public void stop() { if (portal != null) portal.stop(); }

    @Test public void externalWatchRecordsAreImportedAndQueuedForThePortal() throws Exception {
        portal = Screens.pairedPortal();
        HealthConnectStandIn.install();
        Instant hourAgo = Instant.now().minus(1, ChronoUnit.HOURS);
        HealthConnectStandIn.insert("com.example.watch", new StepsRecord.Builder(new Metadata.Builder().build(), hourAgo, hourAgo.plusSeconds(600), 4200).build());
        HealthConnectStandIn.insert("com.example.watch", new HeartRateRecord.Builder(new Metadata.Builder().build(), hourAgo, hourAgo.plusSeconds(60),
                List.of(new HeartRateRecord.HeartRateSample(68, hourAgo))).build());
        for (String read : new String[]{"STEPS", "HEART_RATE", "OXYGEN_SATURATION", "SLEEP", "DISTANCE", "ACTIVE_CALORIES_BURNED"})
            shadowOf(app).grantPermissions("android.permission.health.READ_" + read);
        Activity salud = Screens.open("Salud");
        Screens.find(salud.getWindow().getDecorView(), "Elegir dispositivo externo").performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.waitFor(() -> Screens.find(salud.getWindow().getDecorView(), "Lecturas importadas y cifradas") != null);
        JSONArray imported = HealthConnectStore.read(app);
        Set<Integer> metrics = new HashSet<>();
        for (int i = 0; i < imported.length(); i++) metrics.add(imported.getJSONObject(i).getInt("metric"));
        assertTrue(metrics.containsAll(Set.of(0, 7)));
        assertFalse(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test public void backgroundJobImportsWhenItsPermissionIsGranted() throws Exception {
        portal = Screens.pairedPortal();
        HealthConnectStandIn.install();
        Instant hourAgo = Instant.now().minus(1, ChronoUnit.HOURS);
        HealthConnectStandIn.insert("com.example.watch", new StepsRecord.Builder(new Metadata.Builder().build(), hourAgo, hourAgo.plusSeconds(600), 900).build());
        shadowOf(app).grantPermissions("android.permission.health.READ_STEPS", HealthConnectAutoSyncJobService.BACKGROUND_READ);
        HealthConnectStore.allowUpload(app, true);
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(7235) != null);
        HealthConnectAutoSyncJobService job = Robolectric.buildService(HealthConnectAutoSyncJobService.class).create().get();
        assertTrue(job.onStartJob(null));
        Screens.waitFor(() -> app.getSharedPreferences("nh_health_connect_settings", 0).contains("auto_sync_status"));
        assertEquals("Lecturas importadas y cifradas en el móvil.",
                app.getSharedPreferences("nh_health_connect_settings", 0).getString("auto_sync_status", ""));
        HealthConnectStore.allowUpload(app, false);
        assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(7235) == null);
    }
}
