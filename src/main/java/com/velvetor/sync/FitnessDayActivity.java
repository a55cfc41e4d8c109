/*
 * Shows one day's fitness sessions, taking the day from the "date" intent extra, and lets the
 * patient record the weight for each set and whether each exercise was done. onCreate builds a
 * fixed top bar and a scrolling content column, then load fetches the data on a shared background
 * thread and posts the result to the main thread. There, display or error clears the column and
 * rebuilds it. A request counter and the finished flag make late or outdated responses be dropped.
 * Saving an exercise builds a JSON progress body and hands it to FitnessProgressSync, whose
 * callback updates that exercise's status line.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FitnessDayActivity extends Activity {
    private static final int BG = 0xfff8faf8;
    private static final int INK = 0xff18352f;
    private static final int GREEN = 0xff087f6e;
    private static final int MUTED = 0xff6d807a;
    private static final int STROKE = 0xffe5cee8;
    private static final Locale ES = new Locale("es", "ES");
    /**
     * Static, so all instances of this activity share one worker thread and fetches run one at a
     * time in submission order.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that results from the worker thread reach the views only on the
     * UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds the WebViews that ExerciseMediaView.offer adds for the exercise cards on screen; load
     * releases them before clearing the views, and onDestroy releases them too.
     */
    private final List<WebView> media = new ArrayList<>();
    private String date;
    private LinearLayout content;
    /**
     * Generation counter: each load increments it, and a posted result is applied only if the
     * value it captured still matches. An older fetch that finishes late is therefore ignored.
     */
    private int request = 0;
    /**
     * Set only in onDestroy; posted callbacks check it so they never touch the views of a
     * destroyed activity.
     */
    private boolean finished = false;

    /**
     * Converts dp to pixels and rounds, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout col() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Rounded rectangle with an optional 1 dp STROKE border; cards, inputs and buttons all use it.
     */
    private GradientDrawable shape(int color, int radius, boolean stroke) { GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(dp(radius)); if (stroke) g.setStroke(dp(1), STROKE); return g; }
    /**
     * The int size is applied in sp; "bold" uses the medium sans-serif face rather than a bold
     * style.
     */
    private TextView text(String s, int size, boolean bold, int color) { TextView t = new TextView(this); t.setText(s); t.setTextColor(color); t.setTextSize(size); if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return t; }
    /**
     * Vertical gap of the given dp height, 1 px wide.
     */
    private void space(LinearLayout l, int dp) { l.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        date = getIntent().getStringExtra("date");
        // Everything below parses or compares this string, so a missing or non-ISO date closes the
        // screen before any view is built.
        try { LocalDate.parse(date); } catch (Exception e) { finish(); return; }
        LinearLayout root = col();
        root.setBackgroundColor(BG);
        setContentView(root);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(17), dp(10), dp(18), dp(10));
        bar.setBackgroundColor(0xffffffff);
        // The bar has a fixed height of 55 dp.
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(55)));
        TextView back = text("‹", 32, true, GREEN);
        back.setGravity(Gravity.CENTER);
        bar.addView(back, new LinearLayout.LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT));
        back.setContentDescription("Volver al calendario");
        back.setOnClickListener(v -> finish());
        // Width 0 with weight 1 lets the title take all the width left beside the 48 dp back
        // button.
        bar.addView(text("Mi sesión · Fitness", 18, true, INK), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setVerticalScrollBarEnabled(false);
        // Height 0 with weight 1 makes the scroll area fill everything below the bar.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = col();
        content.setPadding(dp(18), dp(17), dp(18), dp(25));
        scroll.addView(content);
        load();
    }

    private void hero() {
        LocalDate day = LocalDate.parse(date);
        LinearLayout h = col();
        h.setPadding(0, dp(1), 0, dp(15));
        content.addView(h);
        TextView kicker = text("ENTRENAMIENTO DEL DÍA", 10, true, GREEN);
        kicker.setLetterSpacing(0.08f);
        h.addView(kicker);
        space(h, 6);
        // Produces the full Spanish weekday and month names, which come out lowercase, so the next
        // line capitalises the first character.
        String title = day.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", ES));
        if (!title.isEmpty()) title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
        h.addView(text(title, 23, true, INK));
        space(h, 5);
        h.addView(text("Registra tus cargas y marca lo que hayas realizado.", 12, false, MUTED));
    }

    private void load() {
        request++;
        // Captured so the background task can tell whether a newer load, or onDestroy, has
        // happened since it started.
        final int current = request;
        ExerciseMediaView.release(media);
        content.removeAllViews();
        hero();
        // This card stays on screen until display or error clears the column.
        LinearLayout loading = card();
        loading.addView(text("Consultando los ejercicios publicados…", 15, true, INK));
        NETWORK.execute(() -> {
            try {
                JSONObject fitness;
                try {
                    // Runs on the NETWORK thread, so a blocking call here does not freeze the UI.
                    fitness = MobileApi.get(this, "/patient/fitness");
                } catch (MobileApi.ApiException e) {
                    // Only a 404 falls back to the results endpoint; any other API status goes
                    // straight to the outer catch.
                    if (e.status != 404) throw e;
                    // The fallback prefers a nested "fitness" object. Otherwise it wraps a bare
                    // "fitness_assignments" array under "assignments" so that FitnessData.sessions
                    // and plan can read it. If neither is present, the original 404 is rethrown,
                    // which gives the "not published" message.
                    JSONObject results = FitnessData.root(MobileApi.get(this, "/patient/results"));
                    fitness = results.optJSONObject("fitness");
                    if (fitness == null) {
                        JSONArray direct = results.optJSONArray("fitness_assignments");
                        if (direct != null) fitness = new JSONObject().put("assignments", direct);
                        else throw e;
                    }
                }
                // Parsing is also done off the main thread; only the finished arrays are posted
                // back.
                JSONArray sessions = FitnessData.sessions(fitness);
                JSONObject plan = FitnessData.plan(fitness);
                ui.post(() -> { if (!finished && current == request) display(sessions, plan); });
            } catch (Exception e) {
                // Failures that are not ApiException, such as JSON errors, map to status 0 and get
                // the generic title.
                int status = e instanceof MobileApi.ApiException ? ((MobileApi.ApiException) e).status : 0;
                ui.post(() -> { if (!finished && current == request) error(status); });
            }
        });
    }

    /**
     * Each card is appended to the end of content with a 14 dp bottom margin, so the order of
     * card() calls is the order on screen.
     */
    private LinearLayout card() {
        LinearLayout c = col();
        c.setPadding(dp(16), dp(16), dp(16), dp(16));
        c.setBackground(shape(0xffffffff, 15, true));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.bottomMargin = dp(14);
        content.addView(c, p);
        return c;
    }

    /**
     * Full-width action button added to the end of parent with a 14 dp top margin; the created
     * view is returned so callers can disable it.
     */
    private TextView button(LinearLayout parent, String label, Runnable action) {
        TextView b = text(label, 14, true, 0xffffffff);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(15), dp(14), dp(15), dp(14));
        b.setBackground(shape(GREEN, 13, false));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(14);
        parent.addView(b, p);
        b.setOnClickListener(v -> action.run());
        return b;
    }

    /**
     * Replaces whatever was shown; the retry button calls load, which bumps the request counter
     * again.
     */
    private void error(int status) {
        content.removeAllViews();
        hero();
        LinearLayout c = card();
        // Only status 404 gets its own title; status 0 and every other code share the generic one.
        String title = status == 404 ? "Falta publicar Fitness en el servidor" : "No se pudo recuperar la sesión";
        c.addView(text(title, 17, true, INK));
        space(c, 8);
        c.addView(text("Tu registro no se ha modificado. Comprueba la conexión y la vinculación clínica.", 13, false, MUTED));
        button(c, "Reintentar", this::load);
    }

    private void display(JSONArray sessions, JSONObject plan) {
        content.removeAllViews();
        hero();
        // The plan card appears only when the plan has a non-empty title or name; notes alone do
        // not create it.
        if (plan != null) {
            String title = FitnessData.value(plan, "title", "name");
            if (!title.isEmpty()) {
                LinearLayout planCard = card();
                planCard.addView(text("PLAN ASIGNADO", 11, true, GREEN));
                space(planCard, 7);
                planCard.addView(text(title, 17, true, INK));
                String notes = FitnessData.value(plan, "professional_notes", "restrictions");
                if (!notes.isEmpty()) { space(planCard, 8); planCard.addView(text("Indicaciones: " + notes, 13, false, INK)); }
            }
        }
        // Counts only the sessions actually shown, so their labels run 1, 2, … with no gaps for
        // skipped sessions.
        int numberToday = 0;
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject s = sessions.optJSONObject(i);
            // Exact string match against FitnessData.scheduled, so the scheduled value must be in
            // the same yyyy-MM-dd form as the extra.
            if (s == null || !date.equals(FitnessData.scheduled(s))) continue;
            JSONArray exercises = FitnessData.exercises(s);
            // Uses exerciseCount, not exercises.length(), to decide whether the session is
            // skipped.
            if (FitnessData.exerciseCount(s) == 0) continue;
            numberToday += 1;
            sessionCard(s, exercises, numberToday);
        }
        // With no matching session, a rest card is shown instead of an invented one.
        if (numberToday == 0) {
            LinearLayout rest = card();
            rest.addView(text("Descanso o día sin rutina publicada", 17, true, INK));
            space(rest, 8);
            rest.addView(text("El preparador no ha asignado ejercicios a esta fecha. No se crea ninguna sesión ficticia.", 13, false, MUTED));
        }
        // The sync card is always added, even on rest days, and starts an automatic retry of
        // pending records.
        LinearLayout sync = card();
        sync.addView(text("Sincronización con el software clínico", 16, true, INK));
        space(sync, 8);
        TextView status = text("Comprobando registros pendientes…", 13, false, MUTED);
        sync.addView(status);
        // The manual retry callback does not check finished, unlike the automatic one below.
        button(sync, "Reintentar envío de registros pendientes", () -> {
            status.setText("Enviando registros pendientes…");
            FitnessProgressSync.retry(this, (pending, message) -> status.setText(message + (pending > 0 ? " · Pendientes: " + pending : "")));
        });
        // Runs every time display rebuilds the screen, so each successful load also retries
        // pending uploads.
        FitnessProgressSync.retry(this, (pending, message) -> {
            if (!finished) status.setText(message + (pending > 0 ? " · Pendientes: " + pending : ""));
        });
    }

    private void sessionCard(JSONObject session, JSONArray exercises, int number) {
        LinearLayout c = card();
        c.addView(text("SESIÓN " + number, 11, true, GREEN));
        space(c, 6);
        // Falls back to "Entrenamiento" when the session has no title, name or label.
        c.addView(text(FitnessData.fallback(FitnessData.value(session, "title", "name", "label"), "Entrenamiento"), 20, true, INK));
        String instructions = FitnessData.value(session, "professional_notes", "instructions", "notes");
        if (!instructions.isEmpty()) { space(c, 8); c.addView(text(instructions, 13, false, MUTED)); }
        // May be empty; exerciseCard then shows the fields but disables recording.
        String sessionId = FitnessData.sessionId(session);
        for (int i = 0; i < exercises.length(); i++) {
            JSONObject ex = exercises.optJSONObject(i);
            // Skips entries that are not objects, are not published, or have no name; such
            // exercises get no card.
            if (ex == null || !FitnessData.published(ex) || FitnessData.exerciseName(ex).isEmpty()) continue;
            exerciseCard(c, sessionId, ex);
        }
    }

    private void exerciseCard(LinearLayout parent, String sessionId, JSONObject ex) {
        LinearLayout e = col();
        e.setPadding(dp(14), dp(15), dp(14), dp(15));
        e.setBackground(shape(BG, 12, true));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(13);
        parent.addView(e, p);
        e.addView(text(FitnessData.exerciseName(ex), 17, true, INK));
        space(e, 8);
        String sets = FitnessData.value(ex, "sets", "series");
        String reps = FitnessData.value(ex, "repetitions", "reps");
        String rest = FitnessData.value(ex, "rest_seconds", "rest");
        String prescription = FitnessData.fallback(sets, "—") + " series · " + FitnessData.fallback(reps, "—") + " repeticiones";
        // " s" is appended only to a purely numeric rest, e.g. "90" shows "Descanso 90 s" while "1
        // min" stays as it is.
        if (!rest.isEmpty()) prescription += " · Descanso " + rest + (rest.matches("\\d+") ? " s" : "");
        e.addView(text(prescription, 12, true, GREEN));
        JSONObject catalog = ex.optJSONObject("exercise");
        String instructions = FitnessData.value(ex, "instructions", "description", "execution");
        // When the assignment has no text of its own, the nested "exercise" catalog object is used
        // instead.
        if (instructions.isEmpty()) instructions = FitnessData.value(catalog, "instructions", "description", "execution");
        if (!instructions.isEmpty()) { space(e, 10); e.addView(text(instructions, 13, false, INK)); }
        String professional = FitnessData.value(ex, "professional_notes", "notes", "restrictions");
        if (!professional.isEmpty()) { space(e, 8); e.addView(text("Indicaciones del preparador: " + professional, 12, true, INK)); }
        // May add WebViews to media, which are released on the next load or in onDestroy.
        ExerciseMediaView.offer(this, e, ex, catalog, media);
        space(e, 15);
        e.addView(text("PESO REALIZADO POR SERIE (kg)", 11, true, GREEN));
        space(e, 9);
        int count = 1;
        // Empty or non-numeric sets such as "3-4" leave count at 1.
        try { count = Integer.parseInt(sets.trim()); } catch (Exception ignored) {}
        // Clamped to 1..15 rows: "0" gives 1, "4" gives 4, "20" gives 15.
        count = Math.min(15, Math.max(1, count));
        JSONObject progress = ex.optJSONObject("progress");
        if (progress == null) progress = ex.optJSONObject("completion");
        final String exerciseAssignmentId = FitnessData.exerciseId(ex);
        try {
            // A pending record from FitnessProgressStore overrides "progress" or "completion" from
            // the server, so unsent edits reappear; errors while reading it are ignored.
            JSONObject local = FitnessProgressStore.pending(this, date, sessionId, exerciseAssignmentId);
            if (local != null) progress = local;
        } catch (Exception ignored) {}
        JSONArray completedSets = progress == null ? null : progress.optJSONArray("sets_completed");
        List<EditText> weights = new ArrayList<>();
        for (int n = 1; n <= count; n++) {
            final int setNumber = n;
            LinearLayout row = new LinearLayout(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.bottomMargin = dp(7);
            e.addView(row, rp);
            row.addView(text("Serie " + setNumber, 13, false, INK), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            EditText weight = new EditText(this);
            weight.setSingleLine(true);
            weight.setTextSize(15f);
            weight.setTextColor(INK);
            weight.setHint("kg");
            weight.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            weight.setPadding(dp(10), dp(8), dp(10), dp(8));
            weight.setBackground(shape(0xffffffff, 10, true));
            row.addView(weight, new LinearLayout.LayoutParams(dp(115), dp(44)));
            weights.add(weight);
            if (completedSets != null) {
                for (int setIndex = 0; setIndex < completedSets.length(); setIndex++) {
                    JSONObject saved = completedSets.optJSONObject(setIndex);
                    // Matches by set_number; a null or missing weight leaves the field empty. The
                    // first matching entry wins, e.g. a weight of 42.5 fills "42.5".
                    if (saved != null && saved.optInt("set_number") == setNumber && !saved.isNull("weight_kg") && saved.has("weight_kg")) {
                        weight.setText(String.valueOf(saved.opt("weight_kg")));
                        break;
                    }
                }
            }
        }
        CheckBox completed = new CheckBox(this);
        completed.setText("He realizado este ejercicio");
        completed.setTextColor(INK);
        completed.setTextSize(14f);
        completed.setPadding(0, dp(7), 0, dp(4));
        e.addView(completed);
        if (progress != null) completed.setChecked(progress.optBoolean("completed", false));
        TextView status = text("La confirmación aparecerá después de guardar.", 12, false, MUTED);
        e.addView(status);
        // Future dates are shown read-only with no save button; today and earlier days can be
        // recorded. LocalDate.now uses the device's default time zone.
        if (LocalDate.parse(date).isAfter(LocalDate.now())) {
            completed.setEnabled(false);
            for (EditText weight : weights) weight.setEnabled(false);
            status.setText("Sesión futura: el registro se habilitará el día programado.");
            return;
        }
        // Without both ids there is nowhere to record progress, so the inputs are disabled and no
        // save button is added.
        if (sessionId.isEmpty() || exerciseAssignmentId.isEmpty()) {
            completed.setEnabled(false);
            for (EditText weight : weights) weight.setEnabled(false);
            status.setText("El servidor debe entregar session_id y exercise_assignment_id para registrar el progreso de forma segura.");
            return;
        }
        final String prescriptionVersion = FitnessData.value(ex, "prescription_version", "version");
        // A one-element array lets the click lambda reach the button that button() has not yet
        // returned when the lambda is created.
        final TextView[] saveRef = new TextView[1];
        saveRef[0] = button(e, "Guardar resultado y enviar al equipo", () -> {
            JSONArray setValues = new JSONArray();
            for (int i = 0; i < weights.size(); i++) {
                // Accepts a comma as the decimal separator, e.g. "42,5" becomes 42.5.
                String raw = weights.get(i).getText().toString().trim().replace(',', '.');
                JSONObject value = new JSONObject();
                try {
                    // Set numbers come from the row position, matching the "Serie n" labels and
                    // the set_number used to prefill.
                    value.put("set_number", i + 1);
                    // An empty field is sent as JSON null rather than 0.
                    if (raw.isEmpty()) value.put("weight_kg", JSONObject.NULL);
                    else {
                        double kg = Double.parseDouble(raw);
                        // Allows 0 to 500 kg inclusive and rejects NaN and infinity. One invalid
                        // field aborts the whole save, so nothing is submitted.
                        if (!Double.isFinite(kg) || kg < 0 || kg > 500) throw new NumberFormatException();
                        value.put("weight_kg", kg);
                    }
                    setValues.put(value);
                } catch (Exception ignored) {
                    status.setText("Introduce pesos válidos entre 0 y 500 kg (o deja el campo vacío).");
                    status.setTextColor(0xffa3463b);
                    return;
                }
            }
            try {
                // Each click gets a fresh idempotency key; recorded_at is the current instant in
                // ISO-8601 UTC form.
                JSONObject progressBody = new JSONObject()
                    .put("idempotency_key", UUID.randomUUID().toString())
                    .put("scheduled_date", date)
                    .put("session_id", sessionId)
                    .put("exercise_assignment_id", exerciseAssignmentId)
                    .put("completed", completed.isChecked())
                    .put("sets_completed", setValues)
                    .put("recorded_at", Instant.now().toString());
                if (!prescriptionVersion.isEmpty()) progressBody.put("prescription_version", prescriptionVersion);
                // The button stays disabled and dimmed until the sync callback runs, which
                // prevents a second submit while one is in flight.
                saveRef[0].setEnabled(false);
                saveRef[0].setAlpha(0.65f);
                status.setText("Guardando y enviando…");
                status.setTextColor(MUTED);
                // The colour reflects the outcome: green when nothing is left pending, amber when
                // records still wait to be sent.
                FitnessProgressSync.submit(this, progressBody, (pending, message) -> {
                    if (finished) return;
                    saveRef[0].setEnabled(true);
                    saveRef[0].setAlpha(1f);
                    status.setText(message + (pending > 0 ? " · Pendientes: " + pending : ""));
                    status.setTextColor(pending == 0 ? GREEN : 0xffa66c28);
                });
            } catch (Exception error) {
                status.setText("No se pudo preparar el registro.");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Setting the flag and bumping request make any fetch or sync result that arrives later be
        // dropped.
        finished = true;
        request++;
        ExerciseMediaView.release(media);
        super.onDestroy();
    }
}
