/*
 * Builds the fitness tab's views in code inside a host layout. load() shows a placeholder, fetches
 * the patient's fitness feed on a background thread, and posts the parsed sessions and plan back
 * to the main thread. On the main thread, render() draws an optional plan card, a Monday-first
 * month calendar, a list of session days, an undated count and a refresh card. Every card() call
 * appends straight to holder, so the order of calls sets the order on screen. A generation counter
 * ties each fetch to the state that started it, so late or superseded replies are dropped.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class FitnessPanel {
    private static final int GREEN = 0xff087f6e;
    private static final int BORDER = 0xffe5ece8;
    private static final int BG = 0xffeaf4ef;
    private static final int MUTED = 0xff6d807a;
    private static final int DARK = 0xff18352f;
    /**
     * Static and single-threaded, so fetches from every panel instance run one at a time, in the
     * order they were submitted.
     */
    private static final ExecutorService NET = Executors.newSingleThreadExecutor();
    private static final Locale ES = new Locale("es", "ES");
    private final Activity activity;
    private final LinearLayout holder;
    /**
     * The mutable fields below are read and written on the main thread; the worker reaches them
     * only through ui.post.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private YearMonth month = YearMonth.now();
    private JSONArray sessions = new JSONArray();
    private JSONObject plan;
    private boolean disposed = false;
    private boolean loading = false;
    /**
     * Incremented by each load() and by dispose(); a reply applies only if the generation it
     * captured is still current, so a retry or a dispose discards whatever an earlier request
     * returns.
     */
    private long generation = 0;
    /**
     * Set after the first successful load and never cleared; until then the month arrows change
     * month without redrawing.
     */
    private boolean loaded = false;

    FitnessPanel(Activity activity, LinearLayout host) {
        this.activity = activity;
        holder = column(); host.addView(holder, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    /**
     * Converts dp to pixels at the screen density, rounded; for example 15 dp at density 2.75
     * gives 41.25, which rounds to 41 px.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout result = new LinearLayout(activity); result.setOrientation(LinearLayout.VERTICAL); return result; }
    private GradientDrawable surface(int color, int radius, boolean border) { GradientDrawable result = new GradientDrawable(); result.setColor(color); result.setCornerRadius(dp(radius)); if (border) result.setStroke(dp(1), BORDER); return result; }
    private TextView text(String value, int sp, boolean bold, int color) { TextView result = new TextView(activity); result.setText(value); result.setTextColor(color); result.setTextSize(sp); if (bold) result.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); return result; }
    private void space(LinearLayout parent, int height) { parent.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(height))); }
    /**
     * Creates a white, rounded, bordered card with a 12 dp bottom margin and appends it to holder
     * at once, so callers must create cards in display order.
     */
    private LinearLayout card() { LinearLayout result = column(); result.setPadding(dp(15), dp(16), dp(15), dp(16)); result.setBackground(surface(Color.WHITE, 15, true)); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin=dp(12); holder.addView(result, params); return result; }
    private void action(LinearLayout parent, String label, Runnable run) {
        TextView button = text(label, 14, true, GREEN); button.setGravity(Gravity.CENTER); button.setPadding(dp(12), dp(11), dp(12), dp(11)); button.setBackground(surface(BG, 11, false));
        // The click runs the given Runnable on the main thread, which is where load() and
        // startActivity are expected to run.
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin=dp(12); parent.addView(button, params); button.setOnClickListener(v -> run.run());
    }

    /**
     * Bumping generation invalidates any fetch in flight; loading is not reset here, but that
     * fetch's posted reply clears it.
     */
    void dispose() { disposed = true; generation++; holder.removeAllViews(); }
    void load() {
        if (disposed || loading) return;
        // The loading flag blocks a second fetch until this one posts back; the placeholder is
        // drawn before the link check and is replaced below if the account is unlinked.
        final long requested = ++generation; loading = true; holder.removeAllViews(); LinearLayout card=card(); card.addView(text("Cargando calendario prescrito…", 16, true, DARK)); space(card,7); card.addView(text("Consultando las sesiones publicadas en tu cuenta clínica.", 13, false, MUTED));
        // Without a linked credential no request is made; a pairing card replaces the placeholder,
        // and loading is cleared at once so a later load() can run.
        if (!MobileCredential.isLinked(activity)) {
            loading=false; holder.removeAllViews(); LinearLayout c=card(); c.addView(text("Vincula tu portal", 18, true, DARK)); space(c,9); c.addView(text("El calendario muestra únicamente ejercicios asignados a tu cuenta clínica.", 13, false, MUTED)); action(c, "Vincular cuenta", () -> activity.startActivity(new Intent(activity, MobilePairingActivity.class))); return;
        }
        // This block runs on NET and touches no view or mutable field, handing every outcome to
        // the main thread through ui.post.
        NET.execute(() -> {
            try {
                JSONObject feed;
                try { feed = MobileApi.get(activity, "/patient/fitness"); }
                catch (MobileApi.ApiException nested) {
                    // Without a dedicated endpoint, fall back to the fitness block of the results feed
                    if (nested.status != 404) throw nested;
                    JSONObject results = FitnessData.root(MobileApi.get(activity, "/patient/results"));
                    feed = results.optJSONObject("fitness");
                    // When results has no fitness object but has a fitness_assignments array, that
                    // array is wrapped as {"assignments": [...]} so FitnessData can read it like a
                    // regular feed.
                    if (feed == null && results.optJSONArray("fitness_assignments") != null) feed = new JSONObject().put("assignments", results.optJSONArray("fitness_assignments"));
                    if (feed == null) throw nested;
                }
                final JSONArray parsedSessions = FitnessData.sessions(feed); final JSONObject parsedPlan = FitnessData.plan(feed);
                // loading is cleared even for a stale reply, because this request is finished; the
                // data and the redraw apply only to the current, undisposed generation.
                ui.post(() -> { loading = false; if (!disposed && requested == generation) { loaded=true; sessions=parsedSessions; plan=parsedPlan; render(); } });
            } catch (Exception error) {
                // Failures other than ApiException, such as parse or I/O errors, map to status 0,
                // which error() shows with the generic message.
                final int status = error instanceof MobileApi.ApiException ? ((MobileApi.ApiException)error).status : 0;
                ui.post(() -> { loading=false; if (disposed || requested != generation) return; error(status); });
            }
        });
    }
    /**
     * Chooses the text by status: 404 means the feed is absent on the server, 401 or 403 an
     * authorization problem, and anything else, including 0, a generic failure. Reintentar calls
     * load(), which redraws from scratch.
     */
    private void error(int status) {
        holder.removeAllViews(); LinearLayout card=card();
        card.addView(text(status == 404 ? "Fitness aún no publicado en el servidor" : (status == 401 || status == 403 ? "Acceso clínico no autorizado" : "No se pudo actualizar Fitness"), 17, true, DARK)); space(card, 10);
        card.addView(text(status == 404 ? "El software debe habilitar /api/mobile/patient/fitness con sesiones fechadas, o publicar el bloque Fitness. No se generan entrenamientos de prueba." : "Comprueba la sesión del portal o tu conexión. No se han modificado los ejercicios.", 13, false, MUTED));
        action(card, "Reintentar", this::load);
    }

    /**
     * Rebuilds the whole panel from month, sessions and plan; it is called after a successful load
     * and by the month arrows.
     */
    private void render() {
        holder.removeAllViews();
        if (plan != null) {
            String planTitle = FitnessData.value(plan, "title", "name"); String trainer = FitnessData.value(plan, "professional_name", "trainer_name", "assigned_by");
            // The plan card appears only when a title or a professional name is non-empty.
            if (!planTitle.isEmpty() || !trainer.isEmpty()) {
                LinearLayout card=card(); card.addView(text("PLAN ASIGNADO", 10, true, GREEN)); space(card,6);
                if (!planTitle.isEmpty()) card.addView(text(planTitle, 16, true, DARK));
                if (!trainer.isEmpty()) { space(card,3); card.addView(text("Profesional · " + trainer, 12, false, MUTED)); }
            }
        }
        LinearLayout calendar=card(); LinearLayout header=new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL); calendar.addView(header);
        // "LLLL" gives the standalone Spanish month name, followed by the four-digit year.
        navMonth(header, "‹", -1); TextView title=text(month.atDay(1).format(DateTimeFormatter.ofPattern("LLLL yyyy", ES)), 18, true, DARK); title.setGravity(Gravity.CENTER); header.addView(title, new LinearLayout.LayoutParams(0, dp(42), 1)); navMonth(header, "›", 1);
        space(calendar,7); String[] labels={"L","M","X","J","V","S","D"}; LinearLayout week=new LinearLayout(activity); calendar.addView(week); for(String label:labels){TextView day=text(label,11,true,MUTED);day.setGravity(Gravity.CENTER);week.addView(day,new LinearLayout.LayoutParams(0,dp(27),1));}
        // Weeks start on Monday; offset is the number of blank cells before day 1
        int offset=month.atDay(1).getDayOfWeek().getValue()-1; int days=month.lengthOfMonth(); int rows=(offset+days+6)/7; LocalDate today=LocalDate.now(); int monthTotal=0;
        // Rows round offset plus days up to whole weeks: a 31-day month starting on Wednesday has
        // offset 2 and (2+31+6)/7 = 5 rows, and one starting on Sunday has offset 6 and 6 rows.
        // The expression row*7+col-offset+1 gives the day number, and out-of-range cells stay as
        // blank spacers so the columns align. Days with sessions get a tint and a dot, today gets
        // the border, and monthTotal sums the dated counts for this month. Tapping a day opens
        // FitnessDayActivity.
        for(int row=0;row<rows;row++){LinearLayout rr=new LinearLayout(activity); calendar.addView(rr);for(int col=0;col<7;col++){int index=row*7+col-offset+1; LinearLayout cell=column(); cell.setGravity(Gravity.CENTER); LinearLayout.LayoutParams cellPar=new LinearLayout.LayoutParams(0,dp(47),1); cellPar.setMargins(dp(1),dp(1),dp(1),dp(1)); rr.addView(cell,cellPar); if(index<1||index>days)continue; LocalDate date=month.atDay(index); String key=date.toString(); int count=FitnessData.countOn(sessions,key); monthTotal+=count; boolean selected=key.equals(today.toString()); cell.setBackground(surface(count>0?0xffe7f5ee:Color.WHITE,10,selected)); TextView number=text(String.valueOf(index),14,count>0||selected,count>0?GREEN:DARK); number.setGravity(Gravity.CENTER); cell.addView(number); if(count>0){TextView dot=text("●",8,true,GREEN); dot.setGravity(Gravity.CENTER); cell.addView(dot);} cell.setContentDescription(date.format(DateTimeFormatter.ofPattern("d MMMM yyyy",ES))+", "+count+" sesiones"); cell.setOnClickListener(v->openDay(key)); }}
        space(calendar,12); View line=new View(activity); line.setBackgroundColor(BORDER); calendar.addView(line,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(1))); space(calendar,10); calendar.addView(text(monthTotal + " sesiones este mes     ● Día con entrenamiento", 11, false, MUTED));
        // The empty-month card replaces the list whenever no dated session falls in the shown
        // month, even if undated sessions exist.
        if (monthTotal == 0) { LinearLayout empty=card(); empty.addView(text("Sin sesiones asignadas este mes", 15, true, DARK)); space(empty,5); empty.addView(text("Los entrenamientos aparecerán aquí cuando tu preparador publique fechas concretas.", 12, false, MUTED)); }
        else {
            // The list holds at most five days, the earliest ones with sessions; later days are
            // reachable from the calendar.
            LinearLayout list=card(); list.addView(text("Sesiones del mes", 16, true, DARK)); space(list,9); int shown=0;
            for(int day=1; day<=days && shown<5; day++){ String date=month.atDay(day).toString(); int count=FitnessData.countOn(sessions,date); if(count==0)continue; shown++; LinearLayout row=new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,dp(7),0,dp(7)); list.addView(row); row.addView(text(month.atDay(day).format(DateTimeFormatter.ofPattern("EEE d", ES)),13,true,DARK), new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); row.addView(text(count==1?"1 sesión  ›":count+" sesiones  ›",12,true,GREEN)); row.setOnClickListener(v->openDay(date)); }
        }
        // Undated sessions are counted apart and never placed on the calendar.
        int undated=FitnessData.undatedCount(sessions); if(undated>0){LinearLayout pending=card(); pending.addView(text(undated + " sesiones pendientes de fecha", 14, true, DARK)); space(pending,5); pending.addView(text("El software debe publicar una fecha para cada sesión. No se asignan fechas por suposición.", 12,false,MUTED));}
        // The refresh button goes through load(), which ignores the tap while a fetch is already
        // running.
        LinearLayout tracking=card(); tracking.addView(text("Seguimiento profesional", 15, true, DARK)); space(tracking,5); tracking.addView(text("Registra tus cargas y ejercicios realizados dentro de cada sesión. El envío al equipo clínico requiere confirmación del servidor.", 12,false,MUTED)); action(tracking,"Actualizar planificación",this::load);
    }
    /**
     * The arrows shift the month by one through plusMonths, which rolls December over into the
     * next January. No fetch happens; the view is redrawn from the sessions loaded earlier.
     */
    private void navMonth(LinearLayout row,String label,int offset){TextView button=text(label,27,true,GREEN);button.setGravity(Gravity.CENTER);row.addView(button,new LinearLayout.LayoutParams(dp(41),dp(42)));button.setContentDescription(offset<0?"Mes anterior":"Mes siguiente");button.setOnClickListener(v->{month=month.plusMonths(offset);if(loaded)render();});}
    /**
     * Passes the day as the "date" extra, in the yyyy-MM-dd form from LocalDate.toString().
     */
    private void openDay(String date){Intent intent=new Intent(activity,FitnessDayActivity.class);intent.putExtra("date",date);activity.startActivity(intent);}
}
