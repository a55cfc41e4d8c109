/*
 * Builds, entirely in code, a settings screen where the user picks which source's readings are
 * shown: the paired wristband or a device that shares data through Android Health Connect. It also
 * drives Health Connect permission requests and imports. onCreate creates the cards and keeps the
 * buttons and text views that refresh() later rewrites from shared preferences and
 * HealthConnectStore. The reading flag keeps imports from overlapping: read() sets it, and the
 * import callback clears it on the UI thread. Permission results come back through
 * onRequestPermissionsResult under two request codes, and onResume re-imports on its own once the
 * last read is more than an hour old.
 */
package com.velvetor.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public final class HealthSourcesActivity extends Activity {

    /**
     * Request codes tell apart the two permission callbacks in onRequestPermissionsResult; they
     * only need to differ from each other.
     */
    private static final int PERMISSIONS = 614;
    private static final int BACKGROUND_PERMISSIONS = 615;
    /**
     * Opaque ARGB colours (leading FF is full alpha) shared by backgrounds, text and card borders.
     */
    private static final int BASE = 0xFFF8FAF8;
    private static final int INK = 0xFF18352F;
    private static final int GRAY = 0xFF637971;
    private static final int GREEN = 0xFF087F6E;
    private static final int LINE = 0xFFE5ECE8;
    /**
     * Order matters: refresh() pairs each entry with its label by index, so the six labels there
     * must keep the same order and count.
     */
    private static final String[] HEALTH_PERMISSIONS = {
            "android.permission.health.READ_STEPS",
            "android.permission.health.READ_HEART_RATE",
            "android.permission.health.READ_OXYGEN_SATURATION",
            "android.permission.health.READ_SLEEP",
            "android.permission.health.READ_DISTANCE",
            "android.permission.health.READ_ACTIVE_CALORIES_BURNED"
    };

    private LinearLayout body;
    private TextView state;
    private Button wristbandButton;
    private Button external;
    private Button importNow;
    private Button background;
    private TextView details;
    private TextView metricDiagnosis;
    private TextView portalState;
    /**
     * True while an import is in flight; it blocks new imports and keeps the import button
     * disabled until the callback clears it.
     */
    private boolean reading = false;

    /**
     * Converts dp to pixels, rounding to nearest by adding .5 before truncation; with density
     * 2.75, 14 dp gives 38.5 + .5 = 39 px.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    /**
     * Each call makes a new drawable, so views never share one background instance.
     */
    private GradientDrawable shape(int color) {
        GradientDrawable rounded = new GradientDrawable();
        rounded.setColor(color);
        rounded.setCornerRadius(dp(14));
        rounded.setStroke(dp(1), LINE);
        return rounded;
    }

    private TextView createText(String value, int size, boolean bold, int color) {
        TextView text = new TextView(this);
        text.setText(value);
        text.setTextSize(size);
        text.setTextColor(color);
        if (bold) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return text;
    }

    /**
     * Adds the new card straight to body, so body must already exist; cards appear in the order
     * they are created.
     */
    private LinearLayout card() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(17), dp(16), dp(17), dp(16));
        panel.setBackground(shape(0xFFFFFFFF));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(12);
        body.addView(panel, params);
        return panel;
    }

    private void note(LinearLayout parent, String value) {
        TextView text = createText(value, 13, false, GRAY);
        text.setPadding(0, dp(7), 0, dp(5));
        parent.addView(text);
    }

    /**
     * Adds a full-width button to parent and runs action on click; it returns the button so
     * callers can later change its text or enabled state.
     */
    private Button btn(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(primary ? 0xFFFFFFFF : GREEN);
        button.setBackground(shape(primary ? GREEN : 0xFFE6F3EC));
        // Fixed height of 53 dp, full width.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(53));
        params.topMargin = dp(10);
        parent.addView(button, params);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setStatusBarColor(BASE);
        // A light status bar draws dark icons, which keeps them visible on the light BASE colour.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(BASE);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(18), dp(22), dp(18), dp(25));
        scroll.addView(body);
        setContentView(scroll);

        body.addView(createText("Elegir dispositivo", 26, true, INK));
        TextView summary = createText(
                "Dos fuentes independientes. Una cuenta clínica.", 14, false, GRAY);
        summary.setPadding(0, dp(6), 0, dp(20));
        body.addView(summary);

        LinearLayout choice = card();
        choice.addView(createText("¿De dónde vienen tus datos?", 18, true, INK));
        note(choice, "Selecciona la fuente visible. La Pulsera Aurora puede continuar sincronizando aunque uses un dispositivo externo.");
        wristbandButton = btn(choice, "Pulsera Aurora", true, this::chooseNH);
        external = btn(choice, "Reloj u otro dispositivo", false, this::chooseExternal);
        state = createText("", 13, true, GREEN);
        state.setPadding(0, dp(13), 0, 0);
        choice.addView(state);

        LinearLayout portal = card();
        portal.addView(createText("Envío al portal médico", 17, true, INK));
        note(portal, "Los datos se envían por separado como Pulsera Aurora o Dispositivo externo. Salud Conectada requiere tu autorización; las lecturas pendientes se conservan si falla la red.");
        portalState = createText("", 13, false, INK);
        portalState.setPadding(0, dp(9), 0, 0);
        portal.addView(portalState);
        btn(portal, "Vincular o revisar cuenta clínica", false, () ->
                startActivity(new Intent(this, MobilePairingActivity.class)));

        // Holds the Health Connect actions; its details text is added only after the diagnostic
        // card is created, yet it still shows at the bottom of this card.
        LinearLayout google = card();
        google.addView(createText("Salud Conectada", 17, true, INK));
        note(google, "Para Samsung Galaxy Watch y otras marcas: primero permite que su aplicación comparta datos con Salud Conectada. Android te pedirá autorización por categoría.");
        importNow = btn(google, "Importar y enviar ahora", true, this::requestOrRead);
        background = btn(google, "Permitir lectura automática en segundo plano", false, this::askBackgroundPermission);
        btn(google, "Gestionar permisos", false, this::openPermissions);
        // Runs the same path as the import button: it requests any missing permissions, or imports
        // if all six are granted.
        btn(google, "Comprobar los 6 permisos y actualizar", false, this::requestOrRead);
        LinearLayout diagnostic = card();
        diagnostic.addView(createText("Comprobación por medición", 17, true, INK));
        note(diagnostic, "Distingue entre permisos pendientes, consultas fallidas y categorías que Samsung Health todavía no ha compartido.");
        metricDiagnosis = createText("Sin comprobaciones", 13, false, INK);
        metricDiagnosis.setPadding(0, dp(9), 0, dp(7));
        diagnostic.addView(metricDiagnosis);
        details = createText("", 13, false, GRAY);
        details.setPadding(0, dp(12), 0, 0);
        google.addView(details);

        LinearLayout control = card();
        control.addView(createText("Control de tus datos", 16, true, INK));
        note(control, "La selección cambia el panel visible, no las fuentes autorizadas para enviar datos. Eliminar lecturas importadas solo afecta a la copia local.");
        btn(control, "Borrar lecturas externas del móvil", false, this::confirmClear);
        // Must come after every view is built, because refresh() writes to all of them.
        refresh();
    }

    @Override protected void onResume() {
        super.onResume();
        // Skips all work if the layout was never built.
        if (body == null) return;
        refresh();
        if (HealthConnectStore.uploadAllowed(this) && HealthConnectReaderAvailable()) {
            boolean granted = hasAnyHealthPermission();
            SharedPreferences prefs = getSharedPreferences(
                    "nh_health_connect_settings", MODE_PRIVATE);
            // Ask once for read permissions; otherwise re-import when the last read is older than an hour.
            if (!granted && !prefs.getBoolean("asked_read_permission", false)) {
                // The flag is stored before the request, so dismissing the system prompt does not
                // bring it back on every resume.
                prefs.edit().putBoolean("asked_read_permission", true).apply();
                requestOrRead();
            } else if (granted && !reading
                    && System.currentTimeMillis()
                    - HealthConnectStore.lastRead(this) > 3600000) read();
        }
    }

    /**
     * The SDK check comes first, so on versions below 34 no HealthConnectReader is built.
     */
    private boolean HealthConnectReaderAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && new HealthConnectReader(this).available();
    }

    /**
     * True if at least one of the six permissions is granted, so imports go ahead with a partial
     * grant.
     */
    private boolean hasAnyHealthPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return false;
        for (String permission : HEALTH_PERMISSIONS)
            if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                return true;
        return false;
    }

    /**
     * Marks the wristband as the visible source, reconfigures the auto-sync job, queues a portal
     * upload, then restarts monitoring for the stored paired device.
     */
    private void chooseNH() {
        HealthConnectStore.select(this, false);
        HealthConnectAutoSyncJobService.configure(this);
        PortalUploadJobService.request(this);
        refresh();
        SharedPreferences paired = getSharedPreferences("nh_v5_paired_device", MODE_PRIVATE);
        String mac = paired.getString("mac", "");
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so earlier versions count as
        // granted.
        boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
        // An empty stored address means no paired device, so no service is started.
        if (!mac.isEmpty() && permission) {
            Intent intent = new Intent(this, SyncService.class)
                    .setAction("com.velvetor.sync.AUTO_MONITOR");
            intent.putExtra("mac", mac);
            intent.putExtra("name", paired.getString("name", "Pulsera Aurora"));
            try {
                // Uses a foreground start only when the background preference is on; any exception
                // from starting the service is swallowed and the screen stays as it is.
                if (getSharedPreferences("nh_background", MODE_PRIVATE).getBoolean("enabled", false))
                    startForegroundService(intent);
                else startService(intent);
            } catch (Exception ignored) {}
        }
        // Prompts to link the clinical account whether or not the service started.
        if (!MobileCredential.isLinked(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("Vinculación clínica")
                    .setMessage("Para enviar las lecturas de la pulsera Aurora, vincula una sola vez la cuenta clínica. La conexión Bluetooth se realiza desde Dispositivo.")
                    .setPositiveButton("Vincular", (dialog, value) ->
                            startActivity(new Intent(this, MobilePairingActivity.class)))
                    .setNegativeButton("Después", null)
                    .show();
        }
    }

    /**
     * Health Connect reading needs API 34 here; on older versions only an explanation is shown and
     * nothing is stored.
     */
    private void chooseExternal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            new AlertDialog.Builder(this)
                    .setTitle("Compatibilidad")
                    .setMessage("Esta integración requiere Android 14 o superior. La pulsera Aurora sigue disponible.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Conectar dispositivo externo")
                .setMessage("Aurora Vital leerá las categorías de salud que autorices en Salud Conectada y enviará automáticamente las mediciones compatibles a tu portal clínico, para que las consulte el equipo profesional. Podrás retirar los permisos o elegir la pulsera Aurora en cualquier momento.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Activar y autorizar", (dialog, value) -> {
                    // Selection and upload consent are stored before the link check; if the
                    // account is not linked, the pairing screen opens, and onResume can ask for
                    // permissions once when the user comes back.
                    HealthConnectStore.select(this, true);
                    HealthConnectStore.allowUpload(this, true);
                    refresh();
                    if (!MobileCredential.isLinked(this))
                        startActivity(new Intent(this, MobilePairingActivity.class));
                    else requestOrRead();
                })
                .show();
    }

    private void refresh() {
        // This local shadows the button field of the same name, so the button is reached as
        // this.external below.
        boolean external = HealthConnectStore.active(this);
        state.setText(external ? "Fuente visualizada: Dispositivo externo"
                : "Fuente visualizada: Pulsera Aurora");
        wristbandButton.setText(external ? "Elegir pulsera Aurora" : "✓ Pulsera Aurora seleccionada");
        this.external.setText(external ? "✓ Dispositivo externo seleccionado" : "Elegir dispositivo externo");
        // Import stays disabled while reading, without upload consent, or below API 34.
        importNow.setEnabled(HealthConnectStore.uploadAllowed(this)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !reading);
        background.setEnabled(HealthConnectStore.uploadAllowed(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
        boolean linked = MobileCredential.isLinked(this);
        boolean canUpload = MobileApi.hasCapability(this, "wearables_sync");
        String status = getSharedPreferences("nh_portal_status", MODE_PRIVATE)
                .getString("last_result", "Todavía no hay confirmación del servidor.");
        int unsupported = getSharedPreferences("nh_portal_status", MODE_PRIVATE)
                .getInt("unsupported_count", 0);
        // For example, linked with capability and two unsupported types gives "Cuenta clínica
        // vinculada · Envío habilitado", then the last server result, then "Tipos no admitidos:
        // 2".
        portalState.setText((linked ? "Cuenta clínica vinculada" : "Cuenta clínica pendiente")
                + " · " + (canUpload ? "Envío habilitado" : "Envío sin autorización del servidor")
                + "\n" + status + (unsupported > 0 ? "\nTipos no admitidos: " + unsupported : ""));
        // Anything thrown while reading the local store or settings replaces both diagnostic texts
        // with error messages; the source and portal lines set above stay as they are.
        try {
            JSONArray records = HealthConnectStore.read(this);
            long last = HealthConnectStore.lastRead(this);
            // A value of zero or less means nothing was imported yet.
            String date = last <= 0 ? "Sin importar"
                    : new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()).format(new Date(last));
            int overflow = getSharedPreferences("nh_health_connect_settings", MODE_PRIVATE)
                    .getInt("local_overflow", 0);
            boolean autoSync = HealthConnectAutoSyncJobService.backgroundGranted(this);
            String autoText = autoSync
                    ? "Lectura en segundo plano autorizada; Android planifica aprox. cada 60 min."
                    : "Lectura automática al abrir la app; segundo plano pendiente de permiso o compatibilidad.";
            String lastDiagnostic = getSharedPreferences("nh_health_connect_settings", MODE_PRIVATE)
                    .getString("last_diagnostic", "Todavía no se ha realizado un diagnóstico por categoría. Pulsa «Comprobar los 6 permisos y actualizar».");
            StringBuilder permissionLine = new StringBuilder("Permisos: ");
            String[] labels = {"Pasos", "FC", "SpO₂", "Sueño", "Distancia", "Calorías activas"};
            // Builds one "label: OK/PENDIENTE" entry per permission joined by " · "; below API 34
            // every entry reads PENDIENTE.
            for (int i = 0; i < HEALTH_PERMISSIONS.length; i++) {
                if (i > 0) permissionLine.append(" · ");
                boolean allowed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                        && checkSelfPermission(HEALTH_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
                permissionLine.append(labels[i]).append(": ").append(allowed ? "OK" : "PENDIENTE");
            }
            // The live permission line goes above the last stored per-category diagnostic.
            metricDiagnosis.setText(permissionLine + "\n\n" + lastDiagnostic);
            details.setText("Última importación: " + date + " · " + records.length()
                    + " registros\n" + autoText
                    + (overflow > 0 ? "\nAviso: " + overflow + " registros superaron la capacidad de almacenamiento local." : ""));
        } catch (Exception ignored) {
            details.setText("No se pudo acceder al diario local cifrado.");
            metricDiagnosis.setText("No se pudo consultar el diagnóstico.");
        }
    }

    private void requestOrRead() {
        // Returns silently without upload consent, below API 34, or during an import.
        if (!HealthConnectStore.uploadAllowed(this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || reading) return;
        ArrayList<String> missing = new ArrayList<>();
        // Only missing permissions are requested; if none are missing, the import runs right away.
        for (String permission : HEALTH_PERMISSIONS)
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        if (!missing.isEmpty())
            requestPermissions(missing.toArray(new String[0]), PERMISSIONS);
        else read();
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions,
                                                     int[] grants) {
        // The grants array is not used; the code checks current permission state again, so any
        // single grant is enough to import.
        super.onRequestPermissionsResult(request, permissions, grants);
        if (request == PERMISSIONS) {
            if (hasAnyHealthPermission()) read();
            else { refresh(); details.setText("Sin permisos para consultar ninguna métrica."); }
        } else if (request == BACKGROUND_PERMISSIONS) {
            // Reconfigures the job whatever the outcome, so it follows the newly granted or denied
            // background permission.
            HealthConnectAutoSyncJobService.configure(this);
            refresh();
        }
    }

    private void askBackgroundPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || !HealthConnectStore.uploadAllowed(this)) return;
        // If already granted, it only reconfigures the job and tells the user, without a new
        // request.
        if (HealthConnectAutoSyncJobService.backgroundGranted(this)) {
            HealthConnectAutoSyncJobService.configure(this);
            new AlertDialog.Builder(this)
                    .setMessage("El permiso de lectura automática ya está concedido.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Actualización automática")
                .setMessage("Android necesita un permiso adicional para consultar Salud Conectada sin abrir la aplicación. Si el sistema no ofrece este permiso, los datos se actualizarán cuando abras Aurora Vital.")
                .setNegativeButton("Ahora no", null)
                .setPositiveButton("Autorizar", (dialog, value) ->
                        requestPermissions(new String[]{
                                "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND"
                        }, BACKGROUND_PERMISSIONS))
                .show();
    }

    private void read() {
        // Same guards as the button path, rechecked here because onResume and the permission
        // callback call this directly.
        if (reading || !HealthConnectStore.uploadAllowed(this) || !hasAnyHealthPermission()) return;
        reading = true;
        importNow.setEnabled(false);
        details.setText("Importando mediciones de Salud Conectada…");
        // The callback is moved to the UI thread because it changes views and the reading flag.
        new HealthConnectReader(this).importRecent((imported, message) -> runOnUiThread(() -> {
            // Cleared before refresh() so that refresh() enables the import button again.
            reading = false;
            // A portal upload is queued only when at least one record was imported.
            if (HealthConnectStore.uploadAllowed(this) && imported > 0)
                PortalUploadJobService.request(this);
            HealthConnectAutoSyncJobService.configure(this);
            refresh();
            // refresh() has just rewritten details, so the import message is placed above the new
            // summary.
            details.setText(message + "\n" + details.getText());
        }));
    }

    private void openPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        try {
            // Opens the system Health Connect permission screen for this package; if no activity
            // handles it, the caught exception leads to manual directions.
            Intent intent = new Intent("android.health.connect.action.MANAGE_HEALTH_PERMISSIONS");
            intent.putExtra(Intent.EXTRA_PACKAGE_NAME, getPackageName());
            startActivity(intent);
        } catch (Exception ignored) {
            details.setText("Abre Ajustes → Salud Conectada → Permisos de aplicaciones.");
        }
    }

    /**
     * Clears the local imported records only after confirmation, then refreshes so the record
     * count shows the change.
     */
    private void confirmClear() {
        new AlertDialog.Builder(this)
                .setTitle("Eliminar datos externos locales")
                .setMessage("Borra solo las lecturas importadas almacenadas en Aurora Vital. No elimina las lecturas originales de Samsung Health ni los registros recibidos previamente por el portal.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Borrar", (dialog, value) -> {
                    HealthConnectStore.clear(this);
                    refresh();
                })
                .show();
    }
}
