package com.velvetor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.velvetor.portal.PortalServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Each screen job, opened from MainActivity as the user does. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PortalServer portal;

    @After public void stop() { if (portal != null) portal.stop(); }


    @Test public void journalSavesEncryptedEntryAndExportsCsv() throws Exception {
        portal = Screens.pairedPortal();
        Activity journal = Screens.open("Mi historial de salud");
        ((EditText) Screens.find(journal.getWindow().getDecorView(), "Valor numérico")).setText("72,5");
        Screens.find(journal.getWindow().getDecorView(), "Guardar medición manual").performClick();
        assertEquals(72.5, new JSONArray(SecureStore.read(context)).getJSONObject(0).getDouble("value"), 0);
        Screens.find(journal.getWindow().getDecorView(), "Exportar CSV").performClick();
        Intent chooser = shadowOf(journal).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(";72.5;"));
        // A history that cannot be decrypted is not overwritten by the next manual entry.
        context.getSharedPreferences("nh_secure_journal", 0).edit().putString("journal", "AAAA").commit();
        ((EditText) Screens.find(journal.getWindow().getDecorView(), "Valor numérico")).setText("80");
        Screens.find(journal.getWindow().getDecorView(), "Guardar medición manual").performClick();
        assertEquals("AAAA", context.getSharedPreferences("nh_secure_journal", 0).getString("journal", ""));
    }

    @Test public void bloodPressureIsConfirmedByThePortalAndListed() throws Exception {
        portal = Screens.pairedPortal();
        ActivityController<? extends Activity> controller = Screens.start(Robolectric.buildActivity(MainActivity.class).setup().get(), "Tensión");
        Activity screen = controller.get();
        // A date picked with the time picker then dismissed leaves the shown date in force.
        Screens.find(screen.getWindow().getDecorView(), "Cambiar").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        LocalDate yesterday = LocalDate.now().minusDays(1);
        shadowOf(date).getOnDateSetListenerCallback().onDateSet(date.getDatePicker(), yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ((EditText) Screens.find(screen.getWindow().getDecorView(), "120")).setText("131");
        ((EditText) Screens.find(screen.getWindow().getDecorView(), "80")).setText("84");
        Screens.find(screen.getWindow().getDecorView(), "Guardar en mi historia clínica").performClick();
        Screens.waitFor(() -> Screens.find(screen.getWindow().getDecorView(), "131 / 84 mmHg") != null);
        assertEquals(1, portal.bloodPressure.size());
        assertTrue(portal.bloodPressure.get(0).getString("measured_at").startsWith(LocalDate.now().toString()));
        assertTrue(!BloodPressureQueue.hasPending(context));
        Screens.find(screen.getWindow().getDecorView(), "Editar toma").performClick();
        ((EditText) Screens.find(screen.getWindow().getDecorView(), "131")).setText("133");
        Screens.find(screen.getWindow().getDecorView(), "Guardar cambios").performClick();
        Screens.waitFor(() -> Screens.find(screen.getWindow().getDecorView(), "133 / 84 mmHg") != null);
        assertEquals(2, portal.bloodPressure.get(0).getInt("version"));
        // The screen is closed while the void is in flight; its reply must not reload the history.
        Screens.find(screen.getWindow().getDecorView(), "Anular").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        for (int i = 0; i < 500 && !portal.bloodPressure.isEmpty(); i++) Thread.sleep(10);
        assertTrue(portal.bloodPressure.isEmpty());
        controller.pause().stop().destroy();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void profileKeepsFieldsAndPhoto() throws Exception {
        Activity profile = Screens.open("Perfil");
        File image = new File(context.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Screens.find(profile.getWindow().getDecorView(), "Cambiar fotografía").performClick();
        Intent picker = shadowOf(profile).getNextStartedActivity();
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(new File(context.getFilesDir(), "profile_photo.jpg").length() > 0);
        ((EditText) Screens.find(profile.getWindow().getDecorView(), "Nombre completo")).setText(" Ana Ruiz ");
        ((EditText) Screens.find(profile.getWindow().getDecorView(), "AAAA-MM-DD")).setText("1980-02-30x");
        Screens.find(profile.getWindow().getDecorView(), "Guardar mis datos").performClick();
        assertTrue(!profile.isFinishing());
        ((EditText) Screens.find(profile.getWindow().getDecorView(), "1980-02-30x")).setText("1980-02-03");
        Screens.find(profile.getWindow().getDecorView(), "Guardar mis datos").performClick();
        assertTrue(profile.isFinishing());
        assertEquals("Ana Ruiz", context.getSharedPreferences("nh_patient", 0).getString("full_name", ""));
    }
}
