/*
 * The home screen: the fitness calendar (FitnessPanel) fills the page, links below it open the
 * screens that no other screen starts, and a bottom bar of five icons opens each part.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    private FitnessPanel fitness;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        Brand.page(screen);
        ScrollView scroll = new ScrollView(this);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(Brand.dp(this, 20), Brand.dp(this, 18), Brand.dp(this, 20), Brand.dp(this, 18));
        scroll.addView(page);
        screen.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Brand.logo(this, page);
        page.addView(Brand.heading(this, "Mi plan de ejercicio"));
        fitness = new FitnessPanel(this, page);
        link(page, "Mi historial de salud", new Intent(this, JournalActivity.class));
        link(page, "Vincular portal clínico", new Intent(this, PortalPairingActivity.class));
        link(page, "Frecuencia cardíaca", new Intent(this, MetricDetailActivity.class)
                .putExtra("metric", 0).putExtra("label", "Frecuencia cardíaca"));
        link(page, "Diagnóstico de la pulsera", new Intent(this, CapabilityActivity.class));
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(0xFFFFFFFF);
        screen.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The paired wristband, with the default address and name MetricDetailActivity also uses.
        SharedPreferences paired = getSharedPreferences("nh_v5_paired_device", MODE_PRIVATE);
        nav(bar, R.drawable.nh_nav_dispositivo, "Dispositivo", new Intent(this, HBandActivity.class)
                .putExtra("mac", paired.getString("mac", "00:00:5E:00:53:01")).putExtra("name", paired.getString("name", "H7")));
        nav(bar, R.drawable.nh_nav_fitness, "Fitness", null);
        nav(bar, R.drawable.nh_nav_salud, "Salud", new Intent(this, HealthSourcesActivity.class));
        nav(bar, R.drawable.nh_nav_tension, "Tensión", new Intent(this, BloodPressureActivity.class));
        nav(bar, R.drawable.nh_nav_perfil, "Perfil", new Intent(this, ProfileActivity.class));
        setContentView(screen);
    }

    /** Loads the calendar on start and again on return, as after pairing from its own card. */
    @Override protected void onResume() { super.onResume(); fitness.load(); }

    private void link(LinearLayout page, String label, Intent screen) {
        Button button = new Button(this);
        button.setText(label);
        Brand.button(this, button, false);
        button.setOnClickListener(v -> startActivity(screen));
        page.addView(button);
    }

    /** A null screen is the fitness tab on this page: tapping it reloads the calendar. */
    private void nav(LinearLayout bar, int icon, String label, Intent screen) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(0, Brand.dp(this, 8), 0, Brand.dp(this, 8));
        ImageView image = new ImageView(this);
        image.setImageResource(icon);
        item.addView(image, new LinearLayout.LayoutParams(Brand.dp(this, 24), Brand.dp(this, 24)));
        TextView text = new TextView(this);
        text.setText(label);
        text.setTextSize(11);
        text.setTextColor(Brand.DARK);
        item.addView(text);
        item.setContentDescription(label);
        item.setOnClickListener(v -> { if (screen == null) fitness.load(); else startActivity(screen); });
        bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override protected void onDestroy() { fitness.dispose(); super.onDestroy(); }
}
