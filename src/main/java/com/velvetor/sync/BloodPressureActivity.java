/*
 * Builds in code a screen for logging home blood-pressure readings, with a form for new or edited
 * readings and a history panel with a trend chart. On submit, the fields are validated on the main
 * thread. A single background executor then stores a new reading in a local queue, sends it, and
 * removes it from the queue once the server confirms it. Results return to the views through a
 * main-looper handler, and each callback first checks that the activity is still alive. History
 * arrives in pages of 20 that are merged into one array and redrawn. Tapping a chart point can
 * start an edit, which reuses the form, or a void, which reuses the executor.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Diario de tensión arterial del paciente. Permite registrar, consultar, editar y anular sus tomas.
 */
public final class BloodPressureActivity extends Activity {
  /**
   * ARGB colours: BG also tints the status bar, GREEN marks the systolic series and buttons, and
   * DIA marks the diastolic series.
   */
  private static final int BG = 0xfff8faf8;
  private static final int INK = 0xff18352f;
  private static final int GRAY = 0xff687d79;
  private static final int LINE = 0xffdfece9;
  private static final int GREEN = 0xff087f6e;
  private static final int DIA = 0xffd69c4a;

  /**
   * One worker thread runs queue, save, void and history calls strictly in the order they are
   * submitted, so a history load queued after a save runs after it; it is shut down in onDestroy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Measurement time shown on the date button. It starts at the moment the activity is created,
   * changes through the pickers or editRow, and is not reset by resetEntry, so consecutive entries
   * keep the last chosen time.
   */
  private final Calendar takenAt = Calendar.getInstance();

  private LinearLayout root;
  private ScrollView containerScroll;
  private EditText systolic, diastolic, pulse, notes;
  private Spinner arm, posture, context, device, symptoms, medication;
  private Button when, send;
  private TextView status, chartDetail;
  private LinearLayout historyBox, selectedActions;
  /**
   * Blocks a second submit while one is running; it is set on the main thread before dispatch and
   * cleared in both the success and failure callbacks.
   */
  private boolean busy = false;
  /**
   * Sent as client_record_id for a new reading and used as the key when its queue entry is
   * removed. It is replaced after a success, after a rejection, and when an edit starts; a failure
   * that queued nothing keeps it, so a retry reuses the same id.
   */
  private String submissionId = UUID.randomUUID().toString();
  /**
   * History row being edited, or null for a new reading; its id selects the PUT target and its
   * version is sent as expected_version.
   */
  private JSONObject editing = null;
  private JSONArray history = new JSONArray();
  /**
   * Paging cursor from the last history response; empty means there is no older page, so no
   * load-more button is shown.
   */
  private String nextOffset = "";
  /**
   * Revision token returned with the first page and echoed on later pages; a 409 on any page
   * restarts loading from the first page.
   */
  private String revision = "";

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    getWindow().setStatusBarColor(BG);
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(19),dp(20),dp(19),dp(27));
    root.setBackgroundColor(BG);
    scroll.addView(root);
    // Kept so editRow can scroll back to the form.
    containerScroll = scroll;
    setContentView(scroll);
    build();
  }

  @Override protected void onResume() {
    super.onResume();
    // send is only assigned when build reaches the linked form, so null means the pairing prompt
    // is showing; on return from pairing, the screen is rebuilt with the form.
    if (send == null && MobileCredential.isLinked(this)) { root.removeAllViews(); build(); }
  }

  /**
   * Because block() appends each card to root as it is created, the order of the calls here is the
   * on-screen order. When the account is not linked, it returns after the pairing card, so all
   * form fields and historyBox stay null.
   */
  private void build() {
    LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.nh_symbol); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    header.addView(logo, new LinearLayout.LayoutParams(dp(34),dp(34)));
    LinearLayout title = new LinearLayout(this); title.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); tp.leftMargin=dp(13); header.addView(title,tp);
    TextView brand=label("ACME SALUD",12,true,GREEN); brand.setLetterSpacing(.12f); title.addView(brand); gap(title,3);
    title.addView(label("Tensión arterial",27,true,INK));
    root.addView(header); gap(root,14);
    LinearLayout intro=new LinearLayout(this); intro.setOrientation(LinearLayout.VERTICAL); intro.setPadding(dp(18),dp(17),dp(18),dp(17)); intro.setBackground(panel(0xffe9f4f0,18));
    intro.addView(label("REGISTRO DOMICILIARIO",11,true,GREEN)); gap(intro,6); intro.addView(label("Controla tu presión con una visión clara de su evolución.",15,true,INK)); gap(intro,7); intro.addView(label("Lecturas tomadas con tensiómetro · Un solo historial en tu portal clínico",12,false,GRAY));
    root.addView(intro); gap(root,18);
    if (!MobileCredential.isLinked(this)) {
      LinearLayout b=block("Vincula tu cuenta clínica","Para que el médico reciba el registro necesitamos identificar tu ficha de paciente."); Button link=action("Vincular con el portal Acme"); b.addView(link); link.setOnClickListener(v -> startActivity(new Intent(this,MobilePairingActivity.class))); return;
    }
    LinearLayout form=block("Nueva medición","Registra una toma y consúltala en tu historia clínica.");
    // updateWhen needs the button assigned inline just before it.
    form.addView(label("FECHA Y HORA",11,true,GREEN)); gap(form,8); form.addView(when=action(""),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(51))); when.setOnClickListener(v->pickDate()); updateWhen(); gap(form,19);
    form.addView(label("VALORES DE LA MEDICIÓN",11,true,GREEN)); gap(form,9); LinearLayout row=new LinearLayout(this); row.setOrientation(LinearLayout.HORIZONTAL); row.setBaselineAligned(false); form.addView(row);
    LinearLayout systolicColumn=new LinearLayout(this); systolicColumn.setOrientation(LinearLayout.VERTICAL); LinearLayout diastolicColumn=new LinearLayout(this); diastolicColumn.setOrientation(LinearLayout.VERTICAL); LinearLayout.LayoutParams systolicParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); systolicParams.rightMargin=dp(7); row.addView(systolicColumn,systolicParams); LinearLayout.LayoutParams diastolicParams=new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1); diastolicParams.leftMargin=dp(7); row.addView(diastolicColumn,diastolicParams);
    systolic=number(systolicColumn,"Sistólica · PAS","120",true); diastolic=number(diastolicColumn,"Diastólica · PAD","80",true); systolic.setTextSize(29); diastolic.setTextSize(29); systolic.setGravity(Gravity.CENTER); diastolic.setGravity(Gravity.CENTER); systolic.setBackground(panel(0xffeaf6f2,13)); diastolic.setBackground(panel(0xfffff5e9,13));
    form.addView(label("mmHg · registra los valores medidos, sin estimaciones de la pulsera",12,false,GRAY)); gap(form,12); pulse=number(form,"Pulso (opcional, lpm)","Ej. 72",false); gap(form,5);
    // The position of each entry must match the wire value at the same index in submit and
    // editRow, because both map spinner positions by index only.
    form.addView(label("CONTEXTO DE LA TOMA",11,true,GREEN)); gap(form,12); arm=choice(form,"Brazo",new String[]{"No especificado","Izquierdo","Derecho"}); posture=choice(form,"Posición",new String[]{"Sentado","Acostado","De pie","No especificada"}); context=choice(form,"Momento de la medición",new String[]{"No especificado","Mañana","Noche","Otro"}); device=choice(form,"Origen del dato",new String[]{"Tensiómetro de brazo","Tensiómetro de muñeca","Registro de consulta","Otro"}); symptoms=choice(form,"Síntomas",new String[]{"Sin seleccionar","Sí","No","No consta"}); medication=choice(form,"Medicación previa",new String[]{"Sin seleccionar","Sí","No","No consta"});
    form.addView(label("Observaciones",13,true,INK)); notes=new EditText(this); notes.setHint("Circunstancias de la toma, síntomas o información adicional"); notes.setTextSize(15); notes.setMinLines(2); notes.setMaxLines(5); notes.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE|InputType.TYPE_TEXT_FLAG_CAP_SENTENCES); notes.setPadding(dp(13),dp(11),dp(13),dp(11)); notes.setBackground(panel(0xfff6faf9,12)); form.addView(notes,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT)); gap(form,13);
    form.addView(send=action("Guardar en mi historia clínica"),new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54))); send.setOnClickListener(v->submit()); gap(form,8); status=label("El registro solo se considera guardado cuando lo confirme el servidor médico.",12,false,GRAY); status.setTextIsSelectable(true); form.addView(status);

    // fetchHistory needs historyBox assigned first, and the retry service is scheduled each time
    // the linked form is built.
    LinearLayout hist=block("Evolución de la presión arterial","Gráfico de PAS y PAD por fecha. Toca un punto para ver detalles."); historyBox=new LinearLayout(this); historyBox.setOrientation(LinearLayout.VERTICAL); hist.addView(historyBox); Button refresh=action("Actualizar historial"); hist.addView(refresh,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(50))); refresh.setOnClickListener(v->refreshPending()); fetchHistory(); BloodPressureRetryService.schedule(this);
    root.addView(label("Para tomar la tensión, utiliza preferentemente un tensiómetro de brazo validado. Si hay síntomas graves, solicita atención urgente; esta aplicación no realiza triaje.",12,false,GRAY));
  }

  /**
   * Shows the date in Spanish with a 24-hour clock, followed by the change hint.
   */
  private void updateWhen() { when.setText(new SimpleDateFormat("dd/MM/yyyy  HH:mm",new Locale("es","ES")).format(takenAt.getTime())+"  · Cambiar"); }
  /**
   * The clone keeps the old hour and minute as the time picker's start value. The chosen date is
   * written into takenAt only when a time is chosen, which also sets hour and minute, zeroes the
   * seconds and refreshes the label; dismissing the time picker keeps the shown value.
   */
  private void pickDate(){ Calendar c=(Calendar)takenAt.clone(); new DatePickerDialog(this,(a,y,m,dd)->{new TimePickerDialog(this,(b,h,mi)->{takenAt.set(y,m,dd);takenAt.set(Calendar.HOUR_OF_DAY,h);takenAt.set(Calendar.MINUTE,mi);takenAt.set(Calendar.SECOND,0);updateWhen();},c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE),true).show();},c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)).show(); }

  /**
   * Trims the text. Empty input returns null when optional and throws when required; non-numeric
   * input and values outside the inclusive min–max range also throw. For example, "300" for
   * systolic (60–260) gives the out-of-range message, which submit shows in status.
   */
  private Integer readNumber(EditText e,int min,int max,String label,boolean required){ String v=e.getText().toString().trim(); if(v.isEmpty()){ if(required) throw new IllegalArgumentException("Introduce "+label); return null; } int n; try{n=Integer.parseInt(v);}catch(Exception x){throw new IllegalArgumentException("Valor incorrecto de "+label);} if(n<min||n>max) throw new IllegalArgumentException(label+" fuera del rango de entrada permitido ("+min+"–"+max+"). Revísalo."); return n; }
  /**
   * Maps a spinner position to the wire value at the same index; a position outside the array,
   * such as -1 with nothing selected, yields "unspecified".
   */
  private String selected(Spinner s,String... values){ int i=s.getSelectedItemPosition(); return i>=0&&i<values.length?values[i]:"unspecified"; }

  /**
   * When the send fails, a new reading that reached the queue and was not rejected by the portal
   * is kept, the form is cleared, and the retry service is scheduled. A rejected reading is
   * removed from the queue and gets a fresh submissionId. Any other failure, including every
   * failed edit, leaves the form filled for another try.
   */
  private void submit(){
    if(busy) return;
    JSONObject body;
    try{
      // Bounds are 60–260 systolic, 30–160 diastolic and 25–250 pulse; only pulse may be blank.
      Integer sys=readNumber(systolic,60,260,"presión sistólica",true), dia=readNumber(diastolic,30,160,"presión diastólica",true), pul=readNumber(pulse,25,250,"frecuencia cardíaca",false);
      // Equal values such as 80/80 are refused. A time up to one minute ahead of the device clock
      // is allowed. The notes limit is checked on the untrimmed text.
      if(sys<=dia) throw new IllegalArgumentException("La sistólica debe ser mayor que la diastólica."); if(takenAt.getTimeInMillis()>System.currentTimeMillis()+60000) throw new IllegalArgumentException("Fecha futura no permitida."); if(notes.length()>1000) throw new IllegalArgumentException("Máximo 1.000 caracteres.");
      // XXX writes the local offset, for example "+01:00", and OffsetDateTime.parse in editRow
      // reads the same form back.
      SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX",Locale.US); fmt.setTimeZone(TimeZone.getDefault());
      // For symptoms and medication, the first entry maps to an empty string instead of
      // "unspecified"; all other choices are sent as the values listed here.
      body=new JSONObject().put("client_record_id",submissionId).put("measured_at",fmt.format(new Date(takenAt.getTimeInMillis()))).put("systolic",sys).put("diastolic",dia).put("unit","mmHg").put("source","patient_manual").put("context","Domicilio").put("arm",selected(arm,"unspecified","left","right")).put("position",selected(posture,"sitting","lying","standing","unspecified")).put("time_of_day",selected(context,"unspecified","morning","evening","other")).put("device_type",selected(device,"upper_arm","wrist","office","other")).put("symptoms",selected(symptoms,"","Sí","No","No consta")).put("medication",selected(medication,"","Sí","No","No consta")).put("notes",notes.getText().toString().trim());
      if(pul!=null) body.put("pulse",pul);
      // An edit drops the client id and carries the version of the row as it was loaded.
      if(editing!=null){ body.remove("client_record_id"); body.put("expected_version",editing.getInt("version")); }
    }catch(Exception e){status.setText(e.getMessage());status.setTextColor(0xffa13131);return;}
    // editing and submissionId are copied before dispatch because resetEntry or editRow can
    // replace the fields on the main thread while the request is running; the worker and its
    // callbacks use the values from the moment of submit.
    busy=true; send.setEnabled(false); status.setTextColor(GRAY); status.setText("Guardando en el portal…"); JSONObject editing=this.editing; String submissionId=this.submissionId; io.execute(()->{String queuedId=null; Exception error; try{
      // Only new readings are queued, before any network call, so one that fails to send is still
      // on the phone; edits are never queued.
      if(editing==null) queuedId=BloodPressureQueue.enqueue(this,body);
      // Success needs ok true and a non-empty id, and for a new reading also status "confirmed";
      // anything else throws into the failure path. If the queue entry cannot be removed after
      // success, the retry service is scheduled and the save is still reported as done.
      JSONObject r=editing==null?MobileApi.postBloodPressure(this,queuedId,body):MobileApi.put(this,"/patient/blood-pressure/"+editing.getString("id"),body); if(!r.optBoolean("ok",false) || r.optString("id","").isEmpty() || (editing==null && !"confirmed".equals(r.optString("status")))) throw new IllegalStateException("El servidor no confirmó el registro"); if(editing==null){try{BloodPressureQueue.remove(this,submissionId);}catch(Exception e){BloodPressureRetryService.schedule(this);}} main.post(()->{if(isFinishing()||isDestroyed())return;busy=false;send.setEnabled(true);status.setTextColor(GREEN);status.setText("Guardado en mi historia clínica");resetEntry();fetchHistory();}); return;
    }catch(Exception e){error=e;}
      // La toma encolada se conserva en el teléfono salvo que el portal la rechace.
      MobileApi.ApiException ae=error instanceof MobileApi.ApiException?(MobileApi.ApiException)error:null; boolean rejected=ae!=null&&ae.rejectsBloodPressure(); boolean queued=queuedId!=null; if(queued&&rejected){try{BloodPressureQueue.remove(this,submissionId);}catch(Exception q){BloodPressureRetryService.schedule(this);}} final boolean preserved=queued&&!rejected; final String message=ae!=null?ae.bloodPressureMessage():(error instanceof IllegalStateException?error.getMessage():"Sin respuesta del portal."); main.post(()->{if(isFinishing()||isDestroyed())return;busy=false;send.setEnabled(true);status.setTextColor(0xff875a24); if(preserved){resetEntry();status.setText("Toma guardada en este teléfono, pendiente de confirmación. "+message);}else{if(editing==null&&rejected)this.submissionId=UUID.randomUUID().toString(); status.setText((editing==null?"No se registró la toma. ":"No se confirmó la edición. ")+message);}}); if(preserved)BloodPressureRetryService.schedule(this);});
  }
  /**
   * Starts a new entry with a new id and leaves edit mode. Spinners and takenAt keep their values.
   */
  private void resetEntry(){submissionId=UUID.randomUUID().toString();editing=null;send.setText("Guardar en mi historia clínica");systolic.setText("");diastolic.setText("");pulse.setText("");notes.setText("");}
  /**
   * Retries the local queue and then counts the blocked entries. The blocked message wins over the
   * sent one, and history is refetched whether or not the retry succeeds.
   */
  private void refreshPending(){io.execute(()->{try{int sent=BloodPressureQueue.retry(this);int blocked=BloodPressureQueue.blockedCount(this);main.post(()->{if(!isFinishing()&&!isDestroyed()){ if(blocked>0)status.setText(blocked+" toma(s) anterior(es) rechazada(s) por el portal. Se conservan en este teléfono."); else if(sent>0)status.setText("Tomas pendientes confirmadas por el portal."); fetchHistory(); }});}catch(Exception e){main.post(()->{if(!isFinishing()&&!isDestroyed())fetchHistory();});}});}

  /**
   * historyBox is null when the form was never built. Otherwise it clears the cursor, the revision
   * and the loaded rows, then loads the first page.
   */
  private void fetchHistory(){if(historyBox==null||!MobileCredential.isLinked(this))return;nextOffset="";revision="";history=new JSONArray();loadPage(false);}
  /**
   * The first page asks for limit=20 only; later pages add the stored offset and the encoded
   * revision, for example offset 20 gives "limit=20&offset=20&revision=…". Rows are appended on
   * the main thread, and a JSON-null next_offset becomes empty. A 409 restarts through
   * fetchHistory; any other error replaces the panel with a retry hint.
   */
  private void loadPage(boolean append){if(!append){historyBox.removeAllViews();historyBox.addView(label("Consultando historial…",13,false,GRAY));}String path="/patient/blood-pressure?limit=20"+(append?"&offset="+nextOffset+"&revision="+Uri.encode(revision):"");io.execute(()->{try{JSONObject r=MobileApi.get(this,path);JSONArray pageRows=r.optJSONArray("readings");if(pageRows==null)pageRows=new JSONArray();String next=r.isNull("next_offset")?"":r.optString("next_offset","");String newRevision=r.optString("revision","");final JSONArray pageItems=pageRows;final String nextValue=next,revisionValue=newRevision;main.post(()->{if(isFinishing()||isDestroyed())return;if(!append)history=new JSONArray();for(int i=0;i<pageItems.length();i++)history.put(pageItems.optJSONObject(i));nextOffset=nextValue;revision=revisionValue;showHistory();});}catch(Exception e){main.post(()->{if(isFinishing()||isDestroyed())return;if(e instanceof MobileApi.ApiException&&((MobileApi.ApiException)e).status==409){fetchHistory();return;}historyBox.removeAllViews();historyBox.addView(label("No se pudo consultar el historial. Reintenta.",12,false,GRAY));});}});}

  /**
   * Rebuilds the whole panel from history each time.
   */
  private void showHistory(){
    historyBox.removeAllViews();
    if(history.length()==0){historyBox.addView(label("Todavía no hay tomas registradas.",13,false,GRAY));return;}
    ArrayList<JSONObject> raw=new ArrayList<>();
    // Rows missing either pressure read as 0 and are skipped.
    for(int i=0;i<history.length();i++){JSONObject r=history.optJSONObject(i);if(r==null)continue;if(r.optInt("systolic",0)>0&&r.optInt("diastolic",0)>0)raw.add(r);}
    if(raw.isEmpty()){historyBox.addView(label("No hay valores de TA representables.",13,false,GRAY));return;}
    // Compares the date strings, so ISO-8601 text written with the same offset sorts oldest first;
    // latest is therefore the last row.
    Collections.sort(raw,(a,b)->readingDate(a).compareTo(readingDate(b)));
    JSONObject latest=raw.get(raw.size()-1);
    LinearLayout latestRow=new LinearLayout(this);latestRow.setGravity(Gravity.CENTER_VERTICAL);latestRow.setPadding(dp(2),dp(6),0,dp(7));historyBox.addView(latestRow);
    LinearLayout latestText=new LinearLayout(this);latestText.setOrientation(LinearLayout.VERTICAL);latestRow.addView(latestText,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
    latestText.addView(label("ÚLTIMA LECTURA",11,true,GREEN));latestText.addView(label(latest.optInt("systolic")+" / "+latest.optInt("diastolic")+" mmHg",26,true,INK));latestText.addView(label(prettyDate(latest),12,false,GRAY));
    gap(historyBox,11);
    LinearLayout legend=new LinearLayout(this);legend.setGravity(Gravity.CENTER_VERTICAL);historyBox.addView(legend);
    legend.addView(label("●  PAS · Sistólica",12,true,GREEN));legend.addView(label("    ●  PAD · Diastólica",12,true,DIA));gap(historyBox,8);
    // Charts at most the newest 30 readings; with 45 loaded, indices 15–44 are shown.
    final ArrayList<JSONObject> visible=new ArrayList<>(raw.subList(Math.max(0,raw.size()-30),raw.size()));
    final BpTrendView chart=new BpTrendView(visible);historyBox.addView(chart,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(240)));
    chartDetail=label("Selecciona un punto de la curva para revisar la toma.",13,false,GRAY);chartDetail.setPadding(dp(8),dp(10),dp(8),dp(12));historyBox.addView(chartDetail);
    selectedActions=new LinearLayout(this);selectedActions.setOrientation(LinearLayout.VERTICAL);historyBox.addView(selectedActions);
    // The chart's selection indexes visible, the same list it draws. Selecting latest matches the
    // chart's default selection, the last index.
    chart.setOnClickListener(v->{int i=chart.currentSelection();if(i>=0)selectChartPoint(visible.get(i));});selectChartPoint(latest);
    gap(historyBox,8);historyBox.addView(label(raw.size()+" lecturas cargadas · "+visible.size()+" en el gráfico",12,false,GRAY));
    // The button is disabled after a tap; the page that follows rebuilds the panel and decides
    // whether a new button is needed.
    if(!nextOffset.isEmpty()){Button more=action("Cargar periodo anterior");historyBox.addView(more,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(49)));more.setOnClickListener(v->{more.setEnabled(false);loadPage(true);});}
  }

  /**
   * Uses measured_at, then date, then created_at, then an empty string.
   */
  private String readingDate(JSONObject r){return r.optString("measured_at",r.optString("date",r.optString("created_at","")));}
  /**
   * Turns ISO text "YYYY-MM-DDThh:mm…" into "DD/MM/YYYY · hh:mm", adding the time only when there
   * are at least 16 characters. Text shorter than 10 characters comes back unchanged, or as a
   * placeholder when empty.
   */
  private String prettyDate(JSONObject r){String iso=readingDate(r);if(iso.length()<10)return iso.isEmpty()?"Fecha no disponible":iso;String date=iso.substring(0,10);try{return date.substring(8,10)+"/"+date.substring(5,7)+"/"+date.substring(0,4)+(iso.length()>=16?" · "+iso.substring(11,16):"");}catch(Exception x){return date;}}

  private void selectChartPoint(JSONObject r){
    if(chartDetail==null)return;
    // Pulse is added only when the key exists and is not JSON null; the source line tells home
    // records from clinic ones.
    chartDetail.setText(prettyDate(r)+"   ·   "+r.optInt("systolic")+" / "+r.optInt("diastolic")+" mmHg"+(r.has("pulse")&&!r.isNull("pulse")?"   ·   "+r.optString("pulse")+" lpm":"")+"\n"+("patient_manual".equals(r.optString("source"))?"Registro domiciliario — Acme App":"Registro clínico"));
    selectedActions.removeAllViews();
    // Edit and void buttons appear only for rows the server marks as editable.
    if(r.optBoolean("editable",false)){LinearLayout line=new LinearLayout(this);selectedActions.addView(line);Button edit=action("Editar toma");LinearLayout.LayoutParams e=new LinearLayout.LayoutParams(0,dp(46),1);e.rightMargin=dp(7);line.addView(edit,e);Button v=action("Anular");v.setBackground(panel(0xff8a5045,13));line.addView(v,new LinearLayout.LayoutParams(0,dp(46),1));edit.setOnClickListener(x->editRow(r));v.setOnClickListener(x->voidRow(r));}
  }

  /**
   * Fills the form from the row and enters edit mode with a fresh submissionId. If measured_at
   * does not parse, takenAt keeps its current value. Finally it scrolls to the top so the form is
   * in view.
   */
  private void editRow(JSONObject r){editing=r;submissionId=UUID.randomUUID().toString();systolic.setText(r.optString("systolic",""));diastolic.setText(r.optString("diastolic",""));pulse.setText(r.isNull("pulse")?"":r.optString("pulse",""));notes.setText(r.optString("notes",""));select(arm,r.optString("arm"),"unspecified","left","right");select(posture,r.optString("position"),"sitting","lying","standing","unspecified");select(context,r.optString("time_of_day"),"unspecified","morning","evening","other");select(device,r.optString("device_type"),"upper_arm","wrist","office","other");select(symptoms,r.optString("symptoms"),"","Sí","No","No consta");select(medication,r.optString("medication"),"","Sí","No","No consta");try{OffsetDateTime odt=OffsetDateTime.parse(r.optString("measured_at",""));takenAt.setTimeInMillis(odt.toInstant().toEpochMilli());updateWhen();}catch(Exception ignored){}send.setText("Guardar cambios");status.setText("Editando una toma autorizada por el servidor.");containerScroll.smoothScrollTo(0,0);}
  /**
   * Leaves the spinner unchanged when no value matches.
   */
  private void select(Spinner s,String value,String... values){for(int i=0;i<values.length;i++)if(values[i].equals(value)){s.setSelection(i);return;}}
  /**
   * After confirmation, it deletes using the row's id and version; success needs ok and status
   * "voided". Both outcomes are written to status, and success reloads the history.
   */
  private void voidRow(JSONObject r){new AlertDialog.Builder(this).setTitle("Anular toma").setMessage("La anulación se registrará en la historia clínica. ¿Continuar?").setNegativeButton("Cancelar",null).setPositiveButton("Anular",(d,w)->io.execute(()->{try{JSONObject j=MobileApi.deleteVersion(this,"/patient/blood-pressure/"+r.getString("id"),r.getInt("version"));if(!j.optBoolean("ok",false)||!"voided".equals(j.optString("status")))throw new IllegalStateException("Sin confirmación");main.post(()->{if(isFinishing()||isDestroyed())return;status.setText("Toma anulada con trazabilidad.");fetchHistory();});}catch(Exception e){main.post(()->status.setText("No se pudo anular; revisa permisos o versión."));}})).show();}

  /**
   * Adds the card to root at once with a 14 dp bottom margin, then returns its body so the caller
   * can append fields below the title.
   */
  private LinearLayout block(String q,String subtitle){LinearLayout b=new LinearLayout(this);b.setOrientation(LinearLayout.VERTICAL);b.setPadding(dp(18),dp(18),dp(18),dp(18));b.setBackground(panel(0xffffffff,20));LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);p.bottomMargin=dp(14);root.addView(b,p);b.addView(label(q,19,true,INK));gap(b,5);b.addView(label(subtitle,12,false,GRAY));gap(b,15);return b;}
  /**
   * Required fields get an asterisk in their label; the input type gives a digits-only keyboard.
   */
  private EditText number(LinearLayout p,String label,String hint,boolean req){p.addView(label(label+(req?" *":""),13,true,INK));EditText e=new EditText(this);e.setSingleLine(true);e.setInputType(InputType.TYPE_CLASS_NUMBER);e.setHint(hint);e.setTextSize(19);e.setPadding(dp(13),dp(9),dp(13),dp(9));e.setBackground(panel(0xfff6faf9,12));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(53));lp.topMargin=dp(7);lp.bottomMargin=dp(12);p.addView(e,lp);return e;}
  private Spinner choice(LinearLayout p,String label,String[] entries){p.addView(label(label,13,true,INK));Spinner s=new Spinner(this);s.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,entries));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(53));lp.topMargin=dp(5);lp.bottomMargin=dp(10);p.addView(s,lp);return s;}
  private Button action(String text){Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(15);b.setTextColor(0xffffffff);b.setBackground(panel(GREEN,14));b.setMinHeight(dp(52));return b;}
  private TextView label(String text,int sp,boolean strong,int color){TextView t=new TextView(this);t.setText(text);t.setTextSize(sp);t.setTextColor(color);if(strong)t.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));return t;}
  /**
   * Vertical spacer h dp tall and one pixel wide.
   */
  private void gap(LinearLayout p,int h){p.addView(new View(this),new LinearLayout.LayoutParams(1,dp(h)));}
  /**
   * Rounded background with a 1 dp LINE-coloured border.
   */
  private GradientDrawable panel(int color,int radius){GradientDrawable g=new GradientDrawable();g.setColor(color);g.setCornerRadius(dp(radius));g.setStroke(dp(1),LINE);return g;}
  /**
   * Rounds dp to pixels; at density 2.625, 19 dp gives 49.875, which becomes 50 px.
   */
  private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
  /**
   * shutdownNow drops queued tasks and interrupts the running one before the activity goes away.
   */
  @Override protected void onDestroy(){io.shutdownNow();super.onDestroy();}

  /**
   * Plots systolic and diastolic over entries in list order, oldest to newest, with points spaced
   * evenly by index rather than by time. selected is an index into entries.
   */
  private final class BpTrendView extends View {
    private final ArrayList<JSONObject> entries; private int selected; private final Paint pen=new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts with the newest reading selected.
     */
    BpTrendView(ArrayList<JSONObject> values){super(BloodPressureActivity.this); entries=values; selected=values.size()-1; setClickable(true); setContentDescription("Gráfico de evolución de presión arterial. Toca para seleccionar una fecha.");}
    int currentSelection(){return selected;}
    /**
     * On release, the touch x is mapped to the nearest index. With left 38, right 285 and x 161.5,
     * the ratio is 0.5, and with 31 entries round(15) gives 15. Returning true on ACTION_DOWN
     * makes the ACTION_UP arrive, and performClick then runs the activity's listener, which reads
     * currentSelection.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(event.getAction()==MotionEvent.ACTION_UP){float left=dp(38),right=Math.max(left+1,getWidth()-dp(15));float ratio=Math.max(0,Math.min(1,(event.getX()-left)/(right-left)));selected=Math.round(ratio*(entries.size()-1));invalidate();performClick();return true;}return event.getAction()==MotionEvent.ACTION_DOWN||super.onTouchEvent(event);}
    @Override public boolean performClick(){super.performClick();return true;}
    /**
     * The y scale spans the lowest diastolic to the highest systolic, padded by 18 and floored at
     * 0. For example, 70 and 150 give low 52 and high 168, so the four grid labels are 168, 129,
     * 91 and 52. Start and end dates are drawn under the axis, with the end date right-aligned.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas); if(entries.isEmpty())return; float left=dp(40),right=getWidth()-dp(15),top=dp(16),bottom=getHeight()-dp(37); if(right<=left||bottom<=top)return; int min=280,max=0; for(JSONObject e:entries){min=Math.min(min,e.optInt("diastolic",80));max=Math.max(max,e.optInt("systolic",120));} float low=Math.max(0,min-18),high=max+18,span=Math.max(1,high-low); pen.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL)); pen.setTextSize(dp(10)); for(int i=0;i<=3;i++){float y=top+(bottom-top)*i/3f; pen.setColor(0xffe3ebe7); pen.setStrokeWidth(dp(1)); canvas.drawLine(left,y,right,y,pen); pen.setColor(GRAY); canvas.drawText(String.valueOf(Math.round(high-(high-low)*i/3f)),dp(2),y+dp(3),pen);} drawSeries(canvas,0,GREEN,left,right,top,bottom,low,span); drawSeries(canvas,1,DIA,left,right,top,bottom,low,span); if(selected>=0&&selected<entries.size()){float x=xAt(selected,left,right);pen.setColor(0xffb7cdc6);pen.setStrokeWidth(dp(1));canvas.drawLine(x,top,x,bottom,pen);} pen.setColor(GRAY);pen.setTextSize(dp(10));String start=prettyDate(entries.get(0)),end=prettyDate(entries.get(entries.size()-1));if(start.length()>=10)canvas.drawText(start.substring(0,10),left,bottom+dp(21),pen);if(end.length()>=10){float tw=pen.measureText(end.substring(0,10));canvas.drawText(end.substring(0,10),Math.max(left,right-tw),bottom+dp(21),pen);}}
    /**
     * A single reading is centred. Otherwise x is spaced evenly by index, and y falls as pressure
     * rises. mode 0 draws systolic and 1 draws diastolic: a 3 dp line, then dots with the selected
     * one at 4 dp.
     */
    private float xAt(int index,float left,float right){return entries.size()==1?(left+right)/2f:left+(right-left)*index/(entries.size()-1f);}    private void drawSeries(Canvas canvas,int mode,int color,float left,float right,float top,float bottom,float low,float span){Path path=new Path();for(int i=0;i<entries.size();i++){JSONObject e=entries.get(i);float x=xAt(i,left,right);float y=bottom-(e.optInt(mode==0?"systolic":"diastolic")-low)/span*(bottom-top);if(i==0)path.moveTo(x,y);else path.lineTo(x,y);}pen.setColor(color);pen.setStrokeWidth(dp(3));pen.setStrokeJoin(Paint.Join.ROUND);pen.setStyle(Paint.Style.STROKE);canvas.drawPath(path,pen);pen.setStyle(Paint.Style.FILL);for(int i=0;i<entries.size();i++){JSONObject e=entries.get(i);float x=xAt(i,left,right);float y=bottom-(e.optInt(mode==0?"systolic":"diastolic")-low)/span*(bottom-top);canvas.drawCircle(x,y,dp(i==selected?4:2),pen);}}
  }
}
