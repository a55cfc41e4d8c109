/*
 * Builds a scrollable diagnostic screen for the selected wristband from three sources: firmware
 * capability reports saved by CapabilityReport.capture, a reflection check for method names on the
 * SDK's VPOperateManager class, and counts of saved readings from SecureStore. render() clears and
 * rebuilds every view, re-reading shared preferences each time; onCreate and the refresh button
 * both call it. While rendering, it also builds a plain-text summary that is kept in exportText
 * for the share button. Stored reports are used only when their saved mac matches the selected
 * device. One button asks SyncService for a single-metric history sync.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CapabilityActivity extends Activity {

    /**
     * ARGB colours shared by the layout helpers below.
     */
    private static final int BG = 0xfff2f8f6;
    private static final int INK = 0xff173d37;
    private static final int MUTED = 0xff607e77;

    /**
     * Container that render() empties and refills. card() appends to it, so onCreate must create
     * it before render() runs.
     */
    private LinearLayout root;
    /**
     * Replaced on every render; the share listener reads it when tapped, so it always sends the
     * latest summary.
     */
    private String exportText = "";

    /**
     * Converts density-independent pixels to device pixels, rounding to the nearest integer. For
     * example, 16 at density 2.5 gives 40.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int sp, boolean bold, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private GradientDrawable bg() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(19));
        background.setStroke(dp(1), 0xffdae8e4);
        return background;
    }

    /**
     * Adds the card to root at once and returns it. Cards appear in the order they are created.
     * The (-1, -2) layout params mean full width and wrapped height.
     */
    private LinearLayout card() {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(17), dp(16), dp(13));
        card.setBackground(bg());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        root.addView(card, params);
        return card;
    }

    /**
     * Adds a bold title and a muted detail line below it. The bottom margin separates one row from
     * the next inside the card.
     */
    private void row(LinearLayout card, String title, String value) {
        card.addView(text(title, 15, true, INK));
        TextView details = text(value, 13, false, MUTED);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(3);
        params.bottomMargin = dp(13);
        card.addView(details, params);
    }

    /**
     * A non-positive timestamp shows the placeholder. This covers the default 0 when no capability
     * report was ever saved.
     */
    private String date(long value) {
        if (value <= 0) return "No disponible";
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());
        return format.format(new Date(value));
    }

    /**
     * Looks up a key in the general report first, then in packages 1 to 5 in order, and returns
     * the first non-empty value. It returns "" when the key is absent everywhere, including when
     * reports is empty.
     */
    private String get(JSONObject reports, String key) {
        JSONObject base = reports.optJSONObject("onFunctionSupportDataChange");
        String value = base == null ? "" : base.optString(key, "");
        if (!value.isEmpty()) return value;
        for (int index = 1; index <= 5; index++) {
            JSONObject functionPackage = reports.optJSONObject("onDeviceFunctionPackage" + index + "Report");
            if (functionPackage != null) {
                value = functionPackage.optString(key, "");
                if (!value.isEmpty()) return value;
            }
        }
        return "";
    }

    /**
     * Any key reading SUPPORT (case-insensitive) wins over an UNSUPPORT on another key. For
     * example, getEcg=UNSUPPORT and getEcgFunction=SUPPORT gives ANUNCIADA. Values that are
     * neither count as no report.
     */
    private String supported(JSONObject reports, String... keys) {
        boolean support = false;
        boolean unsupport = false;
        for (String key : keys) {
            String value = get(reports, key);
            if ("SUPPORT".equalsIgnoreCase(value)) support = true;
            if ("UNSUPPORT".equalsIgnoreCase(value)) unsupport = true;
        }
        return support ? "ANUNCIADA" : unsupport ? "NO ANUNCIADA" : "SIN INFORME";
    }

    /**
     * Only checks whether a public method with a matching name exists; parameters are not
     * compared. If the class cannot be loaded, the exception is swallowed and the result is false.
     */
    private boolean sdkHas(String... names) {
        try {
            Method[] methods = Class.forName("com.evmero.protocol.VPOperateManager").getMethods();
            for (Method method : methods) {
                for (String name : names) if (method.getName().equals(name)) return true;
            }
        } catch (Exception ignore) {}
        return false;
    }

    /**
     * Counts stored records whose "metric" field equals the given code, whose value is above zero,
     * and whose device matches mac ignoring case. With an empty mac, records from any device are
     * counted. A null array, as when the encrypted history could not be read, yields 0.
     */
    private int evidence(JSONArray readings, int metric, String mac) {
        if (readings == null) return 0;
        int count = 0;
        for (int index = 0; index < readings.length(); index++) {
            JSONObject entry = readings.optJSONObject(index);
            if (entry != null && entry.optInt("metric", -99) == metric
                    && (mac.isEmpty() || mac.equalsIgnoreCase(entry.optString("device", "")))
                    && !(entry.optDouble("value", 0) <= 0)) count++;
        }
        return count;
    }

    private String evidenceLine(int count) {
        return count > 0 ? "Lecturas guardadas: " + count + " (no equivalen a validación clínica)."
                : "Sin lecturas confirmadas en el historial local.";
    }

    /**
     * Writes one row on screen and one line in the export. The note and the evidence sentence
     * appear only on screen; the export carries the raw count.
     */
    private void metric(LinearLayout card, String name, String firmware, boolean sdk, int count, String note,
                        StringBuilder report) {
        String line = firmware + "  ·  " + (sdk ? "Interfaz SDK encontrada" : "Interfaz no comprobada");
        String detail = line + "\n" + evidenceLine(count);
        if (!note.isEmpty()) detail += "\n" + note;
        row(card, name, detail);
        report.append(name).append(": ").append(line).append("; registros=").append(count).append("\n");
    }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Sets the light-status-bar flag so the system draws dark icons over the pale background.
        getWindow().setStatusBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BG);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), dp(20), dp(16), dp(24));
        scroll.addView(root);
        setContentView(scroll);
        render();
    }

    private void render() {
        // Clearing first keeps a refresh from stacking a second copy of every card.
        root.removeAllViews();
        TextView back = text("‹   Diagnóstico H7 · Nivel avanzado", 21, true, INK);
        back.setOnClickListener(view -> finish());
        root.addView(back);
        TextView intro = text("Compatibilidad · interfaz SDK · datos reales", 13, false, MUTED);
        LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        introParams.bottomMargin = dp(17);
        root.addView(intro, introParams);

        SharedPreferences prefs = getSharedPreferences("nh_v5_paired_device", MODE_PRIVATE);
        SharedPreferences trace = getSharedPreferences("nh_capability_trace", MODE_PRIVATE);
        SharedPreferences capabilityPrefs = getSharedPreferences("nh_firmware_capabilities", MODE_PRIVATE);
        SharedPreferences sync = getSharedPreferences("nh_sync_status", MODE_PRIVATE);
        // The device address falls back through four stores in order: paired device, last traced
        // mac, battery prefs, then the capability report's own mac.
        String mac = prefs.getString("mac", "");
        if (mac.isEmpty()) mac = trace.getString("last_mac", "");
        if (mac.isEmpty()) mac = getSharedPreferences("nh_battery", MODE_PRIVATE).getString("mac", "");
        if (mac.isEmpty()) mac = capabilityPrefs.getString("mac", "");
        // The name falls back to the traced name and finally to "H7".
        String name = prefs.getString("name", trace.getString("last_name", "H7"));
        String capabilityMac = capabilityPrefs.getString("mac", "");
        // Both addresses must be non-empty and equal ignoring case. Otherwise reports stays empty,
        // and every function shows SIN INFORME and evidence is counted without a device filter
        // only if mac itself is empty.
        boolean sameDevice = !mac.isEmpty() && mac.equalsIgnoreCase(capabilityMac);
        JSONObject reports;
        // Solo se usan los informes guardados para la pulsera seleccionada.
        if (sameDevice) {
            try {
                // A malformed stored string falls back to an empty object instead of stopping the
                // screen.
                reports = new JSONObject(capabilityPrefs.getString("reports", "{}"));
            } catch (Exception ignore) {
                reports = new JSONObject();
            }
        } else {
            reports = new JSONObject();
        }

        // Counts how many of the five package reports are present. Together with the general
        // report, this decides whether any capability data was received.
        int packageCount = 0;
        for (int index = 1; index <= 5; index++) {
            if (reports.optJSONObject("onDeviceFunctionPackage" + index + "Report") != null) packageCount++;
        }
        boolean hasGeneral = reports.optJSONObject("onFunctionSupportDataChange") != null;
        boolean hasCapabilityReport = packageCount > 0 || hasGeneral;

        StringBuilder report = new StringBuilder();
        report.append("Vitalia Sync · auditoría funcional H7\n");
        // The export says only whether a device was recognised; the address itself is never
        // written.
        report.append("Equipo reconocido: ").append(mac.isEmpty() ? "no" : "sí; identificador omitido").append("\n");
        report.append("Paquetes: ").append(packageCount).append("/5; informe general: ").append(hasGeneral).append("\n");

        LinearLayout status = card();
        status.addView(text("H7 · Estado de las comprobaciones", 19, true, INK));
        row(status, "Identidad", mac.isEmpty() ? "No hay dispositivo seleccionado" : "Pulsera identificada; dirección omitida por privacidad");
        // With three packages plus the general report, this reads "3/5 paquetes + informe general
        // · <date>".
        String capabilityState = hasCapabilityReport
                ? packageCount + "/5 paquetes + " + (hasGeneral ? "informe general" : "sin informe general") + " · " + date(capabilityPrefs.getLong("updated", 0))
                : "Todavía no existen paquetes de capacidades asociados a esta pulsera";
        row(status, "Recepción del firmware", capabilityState);
        String stage = trace.getString("last_stage", "Sin fase registrada");
        String detail = trace.getString("last_detail", "Sin detalle");
        row(status, "Autenticación / transporte", stage + " · " + detail);
        // This row is added only when reports exist and the last traced stage contains "agotado"
        // in lower case. It separates receiving capabilities from a session that ended by timeout.
        if (hasCapabilityReport && stage.toLowerCase(Locale.ROOT).contains("agotado")) {
            row(status, "Interpretación", "Se recibieron paquetes del firmware, pero la sesión terminó por tiempo. Recepción de capacidades y autenticación son verificaciones diferentes.");
        }
        row(status, "Último servicio", sync.getString("status", "No registrado"));

        // Stays null if SecureStore cannot be read or parsed, so every evidence count below
        // becomes 0.
        JSONArray records = null;
        try {
            records = new JSONArray(SecureStore.read(this));
        } catch (Exception exception) {
            row(status, "Historial cifrado", "No se pudo leer. No se modificaron los datos existentes.");
        }

        LinearLayout core = card();
        core.addView(text("Funciones prioritarias", 19, true, INK));
        row(core, "Cómo interpretar el diagnóstico", "ANUNCIADA = el firmware la declara. Interfaz SDK = existe un método en la biblioteca. Lecturas guardadas = hay datos recibidos. Ninguno prueba exactitud médica.");
        // The integer passed to evidence must match the "metric" value stored in the history
        // records for that function. Several SDK names are accepted per function, and any one
        // match counts.
        metric(core, "HRV · variabilidad cardíaca", supported(reports, "getHrvFunction"), sdkHas("readHRVOrigin"), evidence(records, 1, mac), "Historial primero; el firmware indica medición iniciada desde app no compatible.", report);
        metric(core, "Estrés", supported(reports, "getStressFunction"), sdkHas("readStressData", "readStressOrigin", "readPressureData", "startDetectPressure"), evidence(records, 12, mac), "No se inicia ninguna medición experimental.", report);
        metric(core, "MET · intensidad de actividad", supported(reports, "getMet"), sdkHas("readSportModelOrigin", "readSportModelData"), evidence(records, 13, mac), "Verificar definición y unidades del SDK antes de registrar MET.", report);
        metric(core, "ECG", supported(reports, "getEcg", "getEcgFunction"), sdkHas("startDetectECG", "startDetectEcg", "startDetectEcgData"), evidence(records, 14, mac), "Requiere procedimiento de adquisición específico. No se activa automáticamente.", report);

        LinearLayout verified = card();
        verified.addView(text("Constantes ya utilizadas", 19, true, INK));
        metric(verified, "Frecuencia cardíaca", supported(reports, "getHeartDetect", "getHeartRateDetect"), sdkHas("startDetectHeart"), evidence(records, 0, mac), "", report);
        metric(verified, "Oxígeno SpO₂", supported(reports, "getSpo2H"), sdkHas("readSpo2hOrigin", "startDetectSPO2H"), evidence(records, 8, mac), "", report);
        metric(verified, "Temperatura", supported(reports, "getTemperatureFunction"), sdkHas("startDetectTempture"), evidence(records, 11, mac), "Posible discrepancia: lectura disponible aunque la función general figure UNSUPPORT.", report);

        LinearLayout experimental = card();
        experimental.addView(text("Funciones experimentales y limitaciones", 18, true, INK));
        row(experimental, "Presión arterial", supported(reports, "getBp", "getBloodPressure") + " · Sin validación clínica del método.");
        row(experimental, "Glucosa", supported(reports, "getBloodGlucose") + " · No utilizar para diabetes ni decisiones terapéuticas.");
        row(experimental, "Componentes sanguíneos", supported(reports, "getBloodComponent") + " · No demuestra medición bioquímica fiable.");
        row(experimental, "Composición corporal", supported(reports, "getBodyComponent") + " · Requiere confirmar dispositivo y algoritmo.");
        row(experimental, "GSR y fatiga", supported(reports, "getGSR", "getFatigue") + " · No activar si no está anunciada.");

        LinearLayout safe = card();
        safe.addView(text("Prueba funcional segura", 18, true, INK));
        row(safe, "Lectura histórica de HRV", "Solicita únicamente el historial HRV mediante el flujo ya existente. No inicia ECG, presión arterial ni glucosa; no altera ajustes del firmware.");
        Button testHrv = new Button(this);
        testHrv.setAllCaps(false);
        testHrv.setText("Comprobar historial HRV");
        safe.addView(testHrv);
        // Enabled only when a device is known and the firmware advertises the HRV function.
        testHrv.setEnabled(!mac.isEmpty() && "ANUNCIADA".equals(supported(reports, "getHrvFunction")));
        // Copied into a final local because mac is reassigned above and could not be captured by
        // the lambda.
        String selectedMac = mac;
        testHrv.setOnClickListener(view -> {
            Intent intent = new Intent(this, SyncService.class);
            intent.putExtra("mac", selectedMac);
            intent.putExtra("name", name);
            intent.putExtra("only_metric", 1);
            try {
                // startService can throw. The error is reported in a Toast with the exception
                // class name instead of crashing the screen.
                startService(intent);
                Toast.makeText(this, "Comprobación solicitada. Vuelve a esta pantalla y pulsa Actualizar.", Toast.LENGTH_LONG).show();
            } catch (Exception exception) {
                Toast.makeText(this, "No se pudo iniciar la comprobación: " + exception.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
            }
        });
        row(safe, "Nota", "Si la sincronización ya está en curso, el servicio existente no inicia una segunda sesión. El historial y la configuración de batería no se modifican por abrir este diagnóstico.");

        Button refresh = new Button(this);
        refresh.setAllCaps(false);
        refresh.setText("Actualizar comprobaciones");
        root.addView(refresh);
        // Re-runs the whole build, picking up any reports or records written by the service since
        // the last render.
        refresh.setOnClickListener(view -> render());

        // Session lines are added after all metric lines, so they close the exported summary.
        report.append("Estado sesión: ").append(stage).append("; ").append(detail).append("\n");
        report.append("Advertencia: SUPPORT no equivale a sensor clínicamente validado.\n");
        // Set before the share listener is attached, so a tap right after rendering already sends
        // this render's text.
        exportText = report.toString();
        Button share = new Button(this);
        share.setAllCaps(false);
        share.setText("Compartir informe sin datos identificativos");
        root.addView(share);
        share.setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Vitalia Sync - diagnóstico H7");
            intent.putExtra(Intent.EXTRA_TEXT, exportText);
            // The chooser lets the user pick the target app for the plain-text summary.
            startActivity(Intent.createChooser(intent, "Compartir diagnóstico"));
        });

        TextView warning = text("No se han añadido órdenes BLE para ECG, glucosa, presión arterial o estrés. La presencia de un método SDK no implica compatibilidad física ni validez diagnóstica.", 12, false, MUTED);
        root.addView(warning);
    }
}
