/*
 * Shows a privacy explanation screen built entirely in code: a title, a body describing which
 * health categories are read, that readings are stored encrypted on the phone and that upload is
 * off by default, and a button that opens a web page. No state is kept; the layout is rebuilt on
 * each onCreate.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HealthPermissionsRationaleActivity extends Activity {
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    // setPadding takes raw pixels, so the spacing varies with screen density.
    root.setPadding(28, 40, 28, 24);
    // Colours are ARGB ints; the leading ff makes them fully opaque.
    root.setBackgroundColor(0xfff8faf8);
    TextView title = new TextView(this);
    title.setText("Vitaria Care · Privacidad y Salud Conectada");
    title.setTextSize(23);
    title.setTextColor(0xff164b40);
    root.addView(title);
    TextView body = new TextView(this);
    body.setTextSize(15);
    body.setTextColor(0xff243f37);
    body.setPadding(0, 24, 0, 24);
    body.setText("Solo con tu permiso consultamos pasos, pulso, oxígeno, sueño, " +
        "distancia y calorías activas compartidos por las apps que autorices en Salud Conectada. " +
        "No se utiliza Bluetooth para comunicarse directamente con otros relojes.\n\n" +
        "Guardamos las lecturas importadas cifradas en tu móvil. El envío al portal clínico " +
        "Vitaria está desactivado por defecto y requiere tu autorización adicional. Puedes revocar permisos " +
        "en los ajustes del teléfono.\n\nLas mediciones de consumo no sustituyen una evaluación médica.");
    root.addView(body);
    Button open = new Button(this);
    // Keeps the button label in the case it is written in.
    open.setAllCaps(false);
    open.setText("Abrir web Vitaria");
    // An ACTION_VIEW intent with a web URI hands the address to whichever app handles web links,
    // usually a browser.
    open.setOnClickListener(v -> startActivity(new Intent(
      Intent.ACTION_VIEW, Uri.parse("https://clinic.example/"))));
    root.addView(open);
    setContentView(root);
  }
}
