package com.velvetor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvetor.platform.AndroidKeyStoreStandIn;
import com.velvetor.portal.PortalServer;

import java.lang.reflect.Proxy;
import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PortalServer portal;

    @After public void stop() { if (portal != null) portal.stop(); }

    @Test public void pairingStoresCredentialWithCapabilities() throws Exception {
        AndroidKeyStoreStandIn.install();
        portal = new PortalServer("654321");
        System.setProperty("velvetor.portal.url", portal.url());
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        Activity pairing = Screens.open(home.get(), "Vincular cuenta");
        EditText code = findEdit(pairing);
        View link = linkButton(pairing);
        code.setText("111111");
        link.performClick();
        Screens.waitFor(() -> Screens.find(pairing.getWindow().getDecorView(), "rechazó el código (HTTP 404)") != null);
        code.setText("654321");
        link.performClick();
        Screens.waitFor(() -> Screens.find(pairing.getWindow().getDecorView(), "Cuenta vinculada.") != null);
        assertTrue(MobileCredential.isLinked(context));
        assertTrue(MobileApi.hasCapability(context, "wearables_sync"));
        home.pause().stop().restart().start().resume();
        Screens.waitFor(() -> Screens.find(home.get().getWindow().getDecorView(), "Vincula tu portal") == null);
    }

    private static View linkButton(Activity activity) {
        View code = findEdit(activity);
        ViewGroup page = (ViewGroup) code.getParent();
        return page.getChildAt(page.indexOfChild(code) + 1);
    }

    private static EditText findEdit(Activity activity) {
        return (EditText) Screens.find(activity.getWindow().getDecorView(), "Código");
    }

    @Test public void uploadJobSendsValidJournalReadings() throws Exception {
        portal = Screens.pairedPortal();
        long now = System.currentTimeMillis();
        SecureStore.write(context, new JSONArray()
            .put(new JSONObject().put("origin", "HBand").put("metric", 0).put("value", 72).put("time", now - 60_000).put("device", "AA:BB"))
            .put(new JSONObject().put("origin", "HBand").put("metric", 0).put("value", 400).put("time", now - 60_000))
            .put(new JSONObject().put("origin", "HBand").put("metric", 3).put("value", 1).put("time", now)).toString());
        PortalUploadJobService job = Robolectric.buildService(PortalUploadJobService.class).create().get();
        job.onStartJob(null);
        Screens.waitFor(() -> context.getSharedPreferences("nh_portal_status", 0).contains("last_code"));
        assertEquals(1, portal.measurements.size());
        assertEquals("hband:AA-BB:heart_rate:" + (now - 60_000), portal.measurements.get(0).getString("external_id"));
        assertEquals(1, context.getSharedPreferences("nh_portal_status", 0).getInt("invalid_count", 0));
        assertEquals(1, context.getSharedPreferences("nh_portal_status", 0).getInt("unsupported_count", 0));
    }

    @Test public void retryJobSendsQueuedReadingsAndBlocksRejectedOnes() throws Exception {
        portal = Screens.pairedPortal();
        BloodPressureQueue.enqueue(context, new JSONObject().put("client_record_id", "a").put("systolic", 128).put("diastolic", 82));
        BloodPressureQueue.enqueue(context, new JSONObject().put("client_record_id", "b").put("systolic", 70).put("diastolic", 90));
        Robolectric.buildService(BloodPressureRetryService.class).create().get().onStartJob(null);
        Screens.waitFor(() -> portal.bloodPressure.size() == 1);
        Thread.sleep(200);
        assertEquals(128, portal.bloodPressure.get(0).getInt("systolic"));
        assertFalse(BloodPressureQueue.hasPending(context));
        assertEquals(1, BloodPressureQueue.blockedCount(context));
    }

    @Test public void calendarOpensTheDayAndProgressReachesThePortal() throws Exception {
        portal = Screens.pairedPortal();
        String today = LocalDate.now().toString();
        portal.fitness.put("data", new JSONObject().put("assignments", new JSONArray().put(new JSONObject()
            .put("scheduled_date", today).put("session_id", "s1").put("title", "Fuerza")
            .put("exercises", new JSONArray().put(new JSONObject().put("exercise_assignment_id", "e1").put("name", "Sentadilla").put("sets", 2)
            .put("video_url", "https://appsite.example/squat.mp4"))))));
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screens.waitFor(() -> Screens.find(main.getWindow().getDecorView(), ", 1 sesiones") != null);
        Screens.find(main.getWindow().getDecorView(), ", 1 sesiones").performClick();
        Intent day = shadowOf(main).getNextStartedActivity();
        assertEquals(today, day.getStringExtra("date"));
        Activity screen = Robolectric.buildActivity(FitnessDayActivity.class, day).setup().get();
        Screens.waitFor(() -> Screens.find(screen.getWindow().getDecorView(), "Guardar resultado") != null);
        Screens.find(screen.getWindow().getDecorView(), "Guardar resultado").performClick();
        Screens.waitFor(() -> Screens.find(screen.getWindow().getDecorView(), "Enviados y confirmados: 1") != null);
        assertEquals("e1", portal.progress.get(0).getString("exercise_assignment_id"));
        assertEquals(0, FitnessProgressStore.count(context));
        // A demonstration whose page failed to load reloads when it is collapsed and expanded.
        View toggle = Screens.find(screen.getWindow().getDecorView(), "Ver demostración");
        toggle.performClick();
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) toggle.getParent()).getChildAt(2)).getChildAt(0);
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> true);
        shadowOf(web).getWebViewClient().onReceivedError(web, mainFrame, null);
        toggle.performClick();
        toggle.performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }
}
