/*
 * Links the app to the patient's clinic account: the pairing code shown by the portal is exchanged
 * through NHPortalApi.pair, and the connection token is kept as the MobileCredential.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MobilePairingActivity extends Activity {
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Brand.dp(this, 24), Brand.dp(this, 24), Brand.dp(this, 24), Brand.dp(this, 24));
        Brand.page(page);
        Brand.logo(this, page);
        page.addView(Brand.heading(this, "Vincular cuenta clínica"));
        EditText code = new EditText(this);
        code.setHint("Código de vinculación del portal");
        page.addView(code);
        Button link = new Button(this);
        link.setText("Vincular");
        Brand.button(this, link, true);
        page.addView(link);
        TextView status = new TextView(this);
        status.setTextColor(Brand.DARK);
        status.setText(MobileCredential.isLinked(this) ? "Cuenta vinculada." : "Sin vincular.");
        page.addView(status);
        setContentView(page);
        link.setOnClickListener(v -> {
            String entered = code.getText().toString().trim();
            if (entered.isEmpty()) { status.setText("Introduce el código."); return; }
            link.setEnabled(false);
            status.setText("Vinculando…");
            io.execute(() -> {
                String message;
                try {
                    NHPortalApi.PairResult result = NHPortalApi.pair(entered, PortalSync.installationId(this), Build.MODEL);
                    MobileCredential.save(this, new JSONObject().put("token", result.connectionToken)
                            .put("session_id", result.connectionId).put("capabilities", new JSONArray()));
                    try { MobileApi.ensureWearableConnection(this); } catch (Exception ignored) {}
                    message = "Cuenta vinculada.";
                } catch (NHPortalApi.ApiException error) {
                    message = "El portal rechazó el código (HTTP " + error.status + ").";
                } catch (Exception error) {
                    message = "No se pudo vincular: " + error.getMessage();
                }
                String shown = message;
                ui.post(() -> { status.setText(shown); link.setEnabled(true); });
            });
        });
    }

    @Override protected void onDestroy() { io.shutdown(); super.onDestroy(); }
}
