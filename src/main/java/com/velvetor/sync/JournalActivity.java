/*
 * Shows a scrolling health-history screen built entirely in code. It reads a JSON array of
 * measurement objects from HealthConnectStore when that is active, or from SecureStore otherwise,
 * and draws one summary card with a trend line per metric for the chosen period. It also lists the
 * latest entries and offers manual entry, CSV or JSON export, and wiping the history. Every change
 * (period button, save, clear) ends in render(), which re-reads the store and rebuilds the graph
 * and timeline views from scratch. Each entry holds "time" in milliseconds, a "metric" index into
 * METRICS and UNITS, a numeric "value", and optional "notes" and "origin".
 */
package com.velvetor.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JournalActivity extends Activity {
    /**
     * Preferences key read only by migrateLegacy(); once migration succeeds the key is removed.
     */
    private static final String PREFS = "nh_local_health_3";
    /**
     * METRICS and UNITS are parallel arrays indexed by the stored "metric" field, so both must
     * keep the same length and order or existing records will show the wrong label or unit.
     */
    private static final String[] METRICS = {"Frecuencia cardíaca (lpm)", "HRV (ms)", "Peso (kg)", "Tensión sistólica (mmHg)", "Tensión diastólica (mmHg)", "Glucosa (mg/dL)", "Sueño (horas)", "Pasos (conteo)", "SpO2 estimada (%)", "Calorías (kcal)", "Distancia (km)", "Temperatura (°C)"};
    private static final String[] UNITS = {"lpm", "ms", "kg", "mmHg", "mmHg", "mg/dL", "h", "pasos", "%", "kcal", "km", "°C"};
    /**
     * periodDays starts at 7 so the "Semana" button is highlighted on first build; the view fields
     * are created once in onCreate and refilled by every render().
     */
    private LinearLayout graphs; private LinearLayout manualTools; private LinearLayout entries; private EditText value; private EditText notes; private TextView heading; private Spinner metric; private int periodDays = 7;

    /**
     * The source is chosen on every call. Any failure (parsing or store access) shows a toast and
     * yields an empty array, so callers render an empty state instead of crashing.
     */
    private JSONArray read() {
        try {
            return HealthConnectStore.active(this)
                    ? HealthConnectStore.read(this)
                    : new JSONArray(SecureStore.read(this));
        } catch (Exception error) {
            Toast.makeText(this, "Error al descifrar el historial. No se eliminarán los datos.", Toast.LENGTH_LONG).show();
            return new JSONArray();
        }
    }
    /**
     * Returns true only after SecureStore accepted the data; callers clear inputs or re-render
     * only on true. While HealthConnectStore is active, nothing is written.
     */
    private boolean write(JSONArray array) {
        if (HealthConnectStore.active(this)) {
            Toast.makeText(this, "Las mediciones externas son de solo lectura. Gestiona su origen desde Salud Conectada.", Toast.LENGTH_LONG).show();
            return false;
        }
        try { SecureStore.write(this, array.toString()); return true; }
        catch (Exception error) { Toast.makeText(this, "No se pudieron guardar los datos cifrados", Toast.LENGTH_LONG).show(); return false; }
    }

    /**
     * Shared factory for every label, with brand colour and padding; callers override colour or
     * typeface afterwards as needed.
     */
    private TextView text(String value, int size) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(Brand.DARK); view.setPadding(4, 12, 4, 12); return view; }

    /**
     * The order matters: heading, graphs and entries must exist before the final render(), which
     * writes into all three.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(px(20), px(18), px(20), px(45)); Brand.page(root); scroll.addView(root);
        Brand.logo(this, root);
        TextView eyebrow = text("N&H  /  EVOLUCIÓN", 12); eyebrow.setTextColor(0xFF008C7B); eyebrow.setLetterSpacing(.12f); root.addView(eyebrow);
        TextView title = text("Mi historial de salud", 29); title.setTypeface(null, Typeface.BOLD); root.addView(title);
        TextView sub = text("Tendencias, promedios y registros de tu pulsera", 13); sub.setTextColor(0xFF647D79); root.addView(sub);

        LinearLayout periods = new LinearLayout(this); periods.setOrientation(LinearLayout.HORIZONTAL); root.addView(periods);
        periodButton(periods, "Semana", 7); periodButton(periods, "Mes", 30); periodButton(periods, "Año", 365);
        // Runs before the first render() so that a migrated legacy history appears immediately.
        migrateLegacy();
        heading = text("", 16); heading.setTextColor(0xFF007E6A); root.addView(heading);
        graphs = new LinearLayout(this); graphs.setOrientation(LinearLayout.VERTICAL); root.addView(graphs);

        manualTools = new LinearLayout(this); manualTools.setOrientation(LinearLayout.VERTICAL);
        // Only nine of the twelve metrics are offered here; save() maps a spinner position back to
        // its METRICS index through a matching table, so both lists must change together.
        metric = new Spinner(this); ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{METRICS[0], METRICS[1], METRICS[5], METRICS[6], METRICS[7], METRICS[8], METRICS[9], METRICS[10], METRICS[11]}); metric.setAdapter(adapter); manualTools.addView(metric);
        // Decimal input is allowed; save() also accepts a comma as the decimal separator.
        value = new EditText(this); value.setSingleLine(true); value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); value.setHint("Valor numérico"); manualTools.addView(value);
        notes = new EditText(this); notes.setHint("Nota opcional, sin datos identificativos"); notes.setSingleLine(true); manualTools.addView(notes);
        Button save = new Button(this); save.setText("Guardar medición manual"); Brand.button(this, save, true); manualTools.addView(save); save.setOnClickListener(v -> save());

        Button exportCsv = new Button(this); exportCsv.setText("Exportar CSV (compartir)"); Brand.button(this, exportCsv, false); manualTools.addView(exportCsv);
        exportCsv.setOnClickListener(v -> shareCsv());
        Button exportRaw = new Button(this); exportRaw.setText("Exportar registros completos del SDK (JSON)"); Brand.button(this, exportRaw, false); manualTools.addView(exportRaw);
        // Shares only entries whose origin is exactly "HBandRaw", as unmodified JSON objects in
        // the intent text.
        exportRaw.setOnClickListener(v -> {
            JSONArray raw = read(); JSONArray bandOnly = new JSONArray();
            for (int i = 0; i < raw.length(); i++) { JSONObject o = raw.optJSONObject(i); if (o != null && "HBandRaw".equals(o.optString("origin"))) bandOnly.put(o); }
            Intent share = new Intent(Intent.ACTION_SEND); share.setType("application/json");
            share.putExtra(Intent.EXTRA_SUBJECT, "N&H · registros SDK privados");
            share.putExtra(Intent.EXTRA_TEXT, bandOnly.toString());
            startActivity(Intent.createChooser(share, "Compartir registros privados del SDK"));
        });
        Button clear = new Button(this); clear.setText("Eliminar todo el historial local"); Brand.button(this, clear, false); manualTools.addView(clear);
        // Clearing means writing an empty array. If write() refuses (Health Connect mode) or
        // fails, nothing is re-rendered and the history stays.
        clear.setOnClickListener(v -> new AlertDialog.Builder(this).setTitle("Eliminar mediciones").setMessage("Se borrarán permanentemente los datos guardados en este teléfono.").setNegativeButton("Cancelar", (d,w)->{}).setPositiveButton("Eliminar", (d,w)-> { if (write(new JSONArray())) render(); }).show());
        entries = new LinearLayout(this); entries.setOrientation(LinearLayout.VERTICAL);
        TextView toolsToggle = text("GESTIÓN DE DATOS Y PRIVACIDAD   ›", 14); toolsToggle.setTypeface(null, Typeface.BOLD); toolsToggle.setTextColor(0xFF008D76); root.addView(toolsToggle);
        // Both panels start hidden; each toggle flips visibility based on the current state and
        // swaps its label to match.
        manualTools.setVisibility(View.GONE); root.addView(manualTools); toolsToggle.setOnClickListener(v -> { boolean show = manualTools.getVisibility() != View.VISIBLE; manualTools.setVisibility(show ? View.VISIBLE : View.GONE); toolsToggle.setText(show ? "Ocultar opciones de datos  ˄" : "Opciones de datos y privacidad  ›"); });
        TextView entriesToggle = text("VER CRONOLOGÍA DE MEDICIONES   ›", 14); entriesToggle.setTextColor(0xFF008D76); root.addView(entriesToggle);
        entries.setVisibility(View.GONE); root.addView(entries); entriesToggle.setOnClickListener(v -> { boolean show = entries.getVisibility() != View.VISIBLE; entries.setVisibility(show ? View.VISIBLE : View.GONE); entriesToggle.setText(show ? "Ocultar últimas mediciones  ˄" : "Ver últimas mediciones  ›"); });
        // The first render() fills heading, graphs and timeline for the default 7-day period.
        setContentView(scroll); render();
    }

    /**
     * Each button gets weight 1 and zero width, so the three share the row equally. Its initial
     * highlight compares against periodDays at creation time. A click recolours every child of the
     * row by identity, so the row must hold only TextViews for the cast to succeed.
     */
    private void periodButton(LinearLayout row, String label, int days) {
        TextView button = text(label, 14); button.setGravity(android.view.Gravity.CENTER); button.setTextColor(0xFF007D6C);
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(); background.setColor(periodDays == days ? 0xFFD8F2E9 : 0xFFFFFFFF); background.setCornerRadius(px(14)); button.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, px(44), 1); params.setMargins(px(3), px(6), px(3), px(10)); row.addView(button, params);
        button.setOnClickListener(v -> { periodDays = days; for (int i = 0; i < row.getChildCount(); i++) { TextView child = (TextView) row.getChildAt(i); android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable(); bg.setColor(child == button ? 0xFFD8F2E9 : 0xFFFFFFFF); bg.setCornerRadius(px(14)); child.setBackground(bg); } render(); });
    }

    /**
     * Migrates only when a legacy string exists and SecureStore holds no data, so existing secure
     * history is never overwritten. The legacy key is removed only after write() succeeds, using a
     * synchronous commit; in Health Connect mode write() refuses and the legacy data is kept.
     */
    private void migrateLegacy() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE); String legacy = preferences.getString(PREFS, null);
        if (legacy != null && !SecureStore.hasSecureData(this))
            try { if (write(new JSONArray(legacy))) preferences.edit().remove(PREFS).commit(); }
            catch (Exception error) { Toast.makeText(this, "No se pudo migrar el historial antiguo", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Validates, appends one entry and persists the whole array. Negatives are always rejected,
     * and each METRICS index has an upper bound, for example sleep (6) above 24 or SpO2 (8) above
     * 100 fails.
     */
    private void save() {
        // Commas become dots, so "72,5" parses as 72.5.
        String raw = value.getText().toString().trim().replace(',', '.'); double number;
        // parseDouble accepts "NaN" and "Infinity", so non-finite results are rejected explicitly.
        try { number = Double.parseDouble(raw); if (!Double.isFinite(number)) throw new NumberFormatException(); } catch (Exception e) { value.setError("Introduce un número válido"); return; }
        // Spinner positions map onto the subset of METRICS offered for manual entry
        int index = metric.getSelectedItemPosition(); int id = new int[]{0,1,5,6,7,8,9,10,11}[index]; if (number < 0 || (id == 0 && number > 300) || (id == 1 && number > 2000) || (id == 2 && number > 700) || (id == 3 && number > 350) || (id == 4 && number > 250) || (id == 5 && number > 1500) || (id == 6 && number > 24) || (id == 7 && number > 300000) || (id == 8 && number > 100)) { value.setError("Comprueba el valor introducido"); return; }
        // Notes are cut to 120 characters. No "origin" is stored, so the timeline and CSV show
        // these entries as "manual". The full array is re-read before appending so the new item
        // lands at the end; a history that cannot be read is left as it is and nothing is saved.
        try { JSONObject item = new JSONObject(); item.put("time", System.currentTimeMillis()); item.put("metric", id); item.put("value", number); String note = notes.getText().toString().trim(); item.put("notes", note.substring(0, Math.min(120, note.length()))); JSONArray arr = new JSONArray(SecureStore.read(this)); arr.put(item); if (write(arr)) { value.setText(""); notes.setText(""); render(); Toast.makeText(this, "Guardado cifrado localmente", Toast.LENGTH_SHORT).show(); } } catch (Exception e) { Toast.makeText(this, "No se pudo guardar", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Formats in the device's default locale and time zone, building a new formatter on each call.
     */
    private String timestamp(long time) { return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time)); }

    /**
     * The heading maps 7 and 30 to day labels; any other period (365) is shown as "12 meses".
     */
    private void render() {
        JSONArray arr = read(); heading.setText("Resumen de evolución · " + (periodDays == 7 ? "7 días" : periodDays == 30 ? "30 días" : "12 meses")); renderGraphs(arr); entries.removeAllViews(); entries.addView(text("Últimas mediciones (más recientes primero)", 17));
        // Walks at most the last 80 array positions from the end, relying on entries being
        // appended in time order. With 100 entries it visits indices 99 down to 20. Indices
        // outside METRICS and 2 to 4 are skipped, and rows alternate background by array index
        // parity.
        for (int i = arr.length()-1; i >= Math.max(0, arr.length()-80); i--) { JSONObject o = arr.optJSONObject(i); if (o == null) continue; int metric = o.optInt("metric", 0); if (metric < 0 || metric >= METRICS.length || metric == 2 || metric == 3 || metric == 4) continue; String line = timestamp(o.optLong("time")) + " · " + METRICS[metric] + "\n" + o.optDouble("value") + " " + UNITS[metric] + " · origen: " + o.optString("origin", "manual") + (o.optString("notes", "").isEmpty() ? "" : " · " + o.optString("notes", "")); TextView row = text(line, 14); row.setBackgroundColor(i % 2 == 0 ? Brand.PALE : 0xFFFFFFFF); entries.addView(row); }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, px(20) is 55.
     */
    private int px(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    /**
     * Returns a fresh drawable on each call, so each card gets its own background instance.
     */
    private android.graphics.drawable.GradientDrawable chartBackground() {
        android.graphics.drawable.GradientDrawable background = new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                new int[]{0xFFFFFFFF, 0xFFE9F8F5});
        background.setCornerRadius(px(21));
        background.setStroke(px(1), 0xFFD7EAE5);
        return background;
    }

    /**
     * Builds one card per metric that has readings inside the period, followed by an empty-state
     * card when none qualify.
     */
    private void renderGraphs(JSONArray items) {
        graphs.removeAllViews();
        TextView title = text("Resumen de indicadores", 21); title.setTypeface(null, Typeface.BOLD); graphs.addView(title);
        TextView note = text("Gráficas construidas con tus mediciones registradas · sin valores simulados", 12); note.setTextColor(0xFF6C8580); graphs.addView(note);

        // Sets card order and which metrics can get a card at all; 2, 3, 4 and 10 never do.
        int[] preferredOrder = {0, 6, 8, 11, 7, 9, 1, 5};
        for (int id : preferredOrder) {
            ArrayList<JSONObject> values = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Keeps entries with a finite value and a time within the last periodDays days.
                // The L suffix keeps the product in long: 365 × 86400000 is 31,536,000,000, which
                // would overflow an int.
                if (item != null && item.optInt("metric", -1) == id && Double.isFinite(item.optDouble("value", Double.NaN)) && item.optLong("time", 0) > System.currentTimeMillis() - periodDays * 86400000L) values.add(item);
            }
            if (values.isEmpty()) continue;
            // Ascending time order makes the last element the latest reading and the first the
            // "Desde" date.
            Collections.sort(values, (a,b) -> Long.compare(a.optLong("time"), b.optLong("time")));
            LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(px(19), px(20), px(19), px(19)); card.setBackground(chartBackground());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.setMargins(0, px(10), 0, px(8)); graphs.addView(card, params);
            JSONObject last = values.get(values.size() - 1); TextView metric = text(METRICS[id], 17); metric.setTypeface(null, Typeface.BOLD); card.addView(metric);
            // The average covers every reading in the period, not just the up to 60 points
            // plotted.
            double sum = 0; for (JSONObject o : values) sum += o.optDouble("value", 0);
            TextView latest = text(String.format(Locale.getDefault(), "%.1f %s", last.optDouble("value"), UNITS[id]), 25); latest.setTypeface(null, Typeface.BOLD); latest.setTextColor(0xFF123E39); card.addView(latest);
            TextView average = text(String.format(Locale.getDefault(), "Promedio del periodo  %.1f %s", sum / values.size(), UNITS[id]), 13); average.setTextColor(0xFF6A807E); card.addView(average);
            // A trend needs at least two points; only the newest 60 are drawn.
            if (values.size() > 1) { ArrayList<JSONObject> shown = new ArrayList<>(values.subList(Math.max(0, values.size()-60), values.size())); card.addView(new Trend(shown), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(190))); }
            else card.addView(text("Una lectura registrada · la tendencia aparecerá con más mediciones", 12));
            card.addView(text("Desde " + timestamp(values.get(0).optLong("time")) + " · " + values.size() + " registros", 11));
        }
        // A child count of 2 means only the title and the note were added, so no metric had data.
        if (graphs.getChildCount() == 2) {
            LinearLayout empty = new LinearLayout(this); empty.setPadding(px(20), px(24), px(20), px(24)); empty.setBackground(chartBackground());
            TextView emptyText = text("Aún no hay mediciones en este periodo. Al sincronizar tu pulsera, aparecerán aquí tus tendencias y promedios.", 14); emptyText.setTextColor(0xFF647D79); empty.addView(emptyText); graphs.addView(empty);
        }
    }

    /**
     * Quotes every cell, doubles embedded quotes and turns line breaks into spaces, so a"b becomes
     * "a""b" on one line.
     */
    private String csvCell(String value) { return "\"" + value.replace("\"", "\"\"").replace("\r", " ").replace("\n", " ") + "\""; }

    /**
     * Exports every stored entry regardless of the selected period, skipping the same metrics as
     * the timeline. Cells are separated by semicolons; value and unit are written unquoted, and
     * the CSV is sent as intent text, not as a file.
     */
    private void shareCsv() {
        StringBuilder csv = new StringBuilder("fecha;parametro;valor;unidad;origen;nota\n");
        JSONArray arr = read();
        for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o == null) continue; int m = o.optInt("metric", 0); if (m < 0 || m >= METRICS.length || m == 2 || m == 3 || m == 4) continue; csv.append(csvCell(timestamp(o.optLong("time")))).append(';').append(csvCell(METRICS[m])).append(';').append(o.optDouble("value")).append(';').append(UNITS[m]).append(";").append(csvCell(o.optString("origin", "manual"))).append(";").append(csvCell(o.optString("notes", ""))).append('\n'); }
        Intent share = new Intent(Intent.ACTION_SEND); share.setType("text/csv"); share.putExtra(Intent.EXTRA_SUBJECT, "N&H - historial manual.csv"); share.putExtra(Intent.EXTRA_TEXT, csv.toString()); startActivity(Intent.createChooser(share, "Exportar historial privado"));
    }

    /**
     * Draws a line chart of the given readings, which are assumed sorted by time.
     */
    private final class Trend extends View {
        final ArrayList<JSONObject> values; final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Trend(ArrayList<JSONObject> values) { super(JournalActivity.this); this.values = values; }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (values.size() < 2) return;
            long first = values.get(0).optLong("time"); long last = values.get(values.size()-1).optLong("time");
            // Scans once to find the value range that is mapped onto the height.
            float min = Float.MAX_VALUE, max = -Float.MAX_VALUE; for (JSONObject o : values) { float v = (float)o.optDouble("value"); min = Math.min(min, v); max = Math.max(max, v); }
            // The .001 floor avoids division by zero when all values are equal. h and w leave a
            // 10dp vertical and a 5dp horizontal margin on each side once the offsets below are
            // added.
            float range = Math.max(.001f, max - min); float h = getHeight() - px(20); float w = getWidth() - px(10);
            // A faint guide line is drawn across the middle of the plotting height.
            pen.setColor(0xFFDCE9E6); pen.setStrokeWidth(px(1)); canvas.drawLine(0, h/2f, getWidth(), h/2f, pen);
            Path path = new Path();
            // x is placed by time fraction; times of 0, 30 and 120 minutes give fractions 0, .25
            // and 1. When all times match, points are spread by index instead. y puts max at the
            // top (10dp) and min at the bottom.
            for (int i = 0; i < values.size(); i++) { JSONObject o = values.get(i); float x = px(5) + ((last == first ? (float)i/(values.size()-1) : (float)(o.optLong("time")-first)/(last-first))) * w; float y = px(10) + (max - (float)o.optDouble("value"))/range * h; if (i == 0) path.moveTo(x,y); else path.lineTo(x,y); }
            // The style is set back to FILL after drawing, leaving the shared Paint in its default
            // state for the next frame.
            pen.setColor(0xFF009C83); pen.setStyle(Paint.Style.STROKE); pen.setStrokeWidth(px(3)); pen.setStrokeJoin(Paint.Join.ROUND); canvas.drawPath(path, pen); pen.setStyle(Paint.Style.FILL);
        }
    }
}
