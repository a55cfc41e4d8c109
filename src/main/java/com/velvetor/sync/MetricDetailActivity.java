/*
 * Shows the detail screen for one health metric: the latest stored value, up to twelve recent
 * entries and a line chart of all its readings, and lets the user ask the wristband for a new
 * reading. onCreate builds the whole view tree in code, then calls update, which reads records
 * from HealthConnectStore or from the SecureStore JSON and keeps those matching the metric code
 * from the intent. measure starts SyncService for that one metric and then polls update on the
 * main thread. The field started links the two: update clears it once a record at or after that
 * time appears, and that ends the polling.
 */
package com.velvetor.sync;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The metric code from the intent drives the filtering, the unit suffix and the note text, and all
 * work runs on the UI thread.
 */
public final class MetricDetailActivity extends Activity {
    private static final int BG=-722697, INK=-15323861, GRAY=-9338497, GREEN=-16732022;
    private int metric; private String label; private TextView value, history, status; private Button measure; private ReadingChart chart;
    /**
     * started holds the wall-clock time a measurement was requested; 0 means none is pending, and
     * both update and the polling runnable test it.
     */
    private final Handler ui=new Handler(Looper.getMainLooper()); private long started=0;

    /**
     * A missing metric extra falls back to code 0, and a missing label gets a generic Spanish
     * title.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); metric=getIntent().getIntExtra("metric",0); label=getIntent().getStringExtra("label"); if(label==null) label="Medición";
        getWindow().setStatusBarColor(BG); getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        ScrollView sv=new ScrollView(this); sv.setFillViewport(true); sv.setBackgroundColor(BG);
        LinearLayout p=new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setPadding(dp(20),dp(22),dp(20),dp(25)); sv.addView(p); setContentView(sv);
        TextView back=txt("‹  Salud",16,GREEN,true); back.setPadding(0,0,0,dp(24)); p.addView(back); back.setOnClickListener(v->finish());
        p.addView(txt(label,28,INK,true));
        LinearLayout card=new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(22),dp(24),dp(22),dp(22)); card.setBackground(bg(Color.WHITE,22)); LinearLayout.LayoutParams cardParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); cardParams.topMargin=dp(18); p.addView(card,cardParams);
        card.addView(txt("ÚLTIMA MEDICIÓN REGISTRADA",12,GRAY,true));
        value=txt("—",31,INK,true); LinearLayout.LayoutParams vp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); vp.topMargin=dp(15); card.addView(value,vp);
        status=txt("Listo para consultar la pulsera",13,GRAY,false); LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); sp.topMargin=dp(12); card.addView(status,sp);
        measure=new Button(this); measure.setText("Medir ahora"); measure.setAllCaps(false); measure.setTextColor(Color.WHITE); measure.setTextSize(17); measure.setBackground(bg(GREEN,14)); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(54)); mp.topMargin=dp(22); card.addView(measure,mp); measure.setOnClickListener(v->measure());
        // Metrics 1, 6, 7, 8, 9 and 10 get the note that the band may return stored or historical
        // data rather than a fresh reading; all other codes get the note about a direct request.
        TextView note=txt(metric==6||metric==7||metric==9||metric==10||metric==1||metric==8 ? "La pulsera puede devolver el último dato disponible o su historial, no necesariamente una lectura instantánea." : "La medición se solicita directamente a la pulsera. Puede requerir varios segundos y depende de las capacidades de la H7.",13,GRAY,false); LinearLayout.LayoutParams np=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); np.topMargin=dp(13); card.addView(note,np);
        TextView ct=txt("Evolución de lecturas",19,INK,true); LinearLayout.LayoutParams ctp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); ctp.topMargin=dp(27); p.addView(ct,ctp);
        chart=new ReadingChart(); LinearLayout.LayoutParams chartParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(235)); chartParams.topMargin=dp(12); p.addView(chart,chartParams);
        TextView hdr=txt("Últimos registros",15,INK,true); hdr.setPadding(0,dp(18),0,0); p.addView(hdr);
        history=txt("",14,INK,false); history.setPadding(dp(17),dp(17),dp(17),dp(17)); history.setBackground(bg(Color.WHITE,19)); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); hp.topMargin=dp(12); p.addView(history,hp);
        // When HealthConnectStore is active, readings come only from import, so the measure button
        // is hidden and the status and note texts are replaced.
        if(HealthConnectStore.active(this)){ measure.setVisibility(View.GONE); status.setText("Registro de Salud Conectada. Las mediciones se realizan desde el reloj y Samsung Health, no desde este botón."); note.setText("Para actualizar abre Dispositivo → Dispositivo externo → Importar. La disponibilidad depende de los permisos y de lo publicado por Samsung Health."); }
        TextView disc=txt("Datos de bienestar. La tensión arterial y la glucosa obtenidas por el sensor son experimentales; no utilizar para diagnóstico ni tratamiento.",12,GRAY,false); disc.setPadding(0,dp(22),0,0); p.addView(disc);
        // Fills the value, history and chart once at start, so the screen shows stored data before
        // any measurement.
        update();
    }
    /**
     * The device address and name come from the pairing preferences. started is set before the
     * service starts, so any record timestamped from now on counts as the answer. The service runs
     * as a foreground service only when background mode is enabled; if starting it throws, the
     * button is re-enabled and no polling is scheduled.
     */
    private void measure(){ String mac=getSharedPreferences("nh_v5_paired_device",MODE_PRIVATE).getString("mac","00:00:5E:00:53:01"), name=getSharedPreferences("nh_v5_paired_device",MODE_PRIVATE).getString("name","H7"); started=System.currentTimeMillis(); status.setText("Conectando y solicitando lectura a la H7…"); measure.setEnabled(false); Intent i=new Intent(this,SyncService.class); i.putExtra("mac",mac); i.putExtra("name",name); i.putExtra("only_metric",metric); try{ if(getSharedPreferences("nh_background",MODE_PRIVATE).getBoolean("enabled",false)) startForegroundService(i); else startService(i);}catch(Exception e){ status.setText("No se pudo iniciar la conexión Bluetooth."); measure.setEnabled(true); return; }
        // Poll every 1.5 s, up to 30 times, until a new reading for this metric arrives
        ui.postDelayed(new Runnable(){int t=0;public void run(){ if(isFinishing()||isDestroyed()||started==0)return; update(); if(started==0)return; String s=getSharedPreferences("nh_sync_status",MODE_PRIVATE).getString("status","Esperando respuesta del sensor"); status.setText(s); if(++t<30) ui.postDelayed(this,1500); else{ measure.setEnabled(true); status.setText("No se recibió una nueva medición. Comprueba compatibilidad o conexión."); started=0; } }},1500); }
    /**
     * Scans the array from the end, so latest is the last matching record in storage order, not
     * necessarily the one with the greatest time. Up to 12 such records, newest-stored first, go
     * into the history text, and records of other metrics or with missing or non-finite values are
     * skipped.
     */
    private void update(){ try{ JSONArray a=HealthConnectStore.active(this)?HealthConnectStore.read(this):new JSONArray(SecureStore.read(this)); StringBuilder sb=new StringBuilder(); int c=0; JSONObject latest=null; for(int i=a.length()-1;i>=0;i--){ JSONObject r=a.optJSONObject(i); if(r==null||r.optInt("metric",-1)!=metric)continue; double v=r.optDouble("value",Double.NaN); if(!Double.isFinite(v))continue; if(latest==null)latest=r; if(c++<12) sb.append(new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()).format(new Date(r.optLong("time")))).append("   ").append(number(v)).append(unit()).append("\n"); }
          // The chart takes every matching finite value with a positive time no more than 10
          // minutes (600000 ms) ahead of now, then sorts by time ascending because the chart joins
          // points in list order.
          value.setText(latest==null?"Sin mediciones":number(latest.optDouble("value"))+unit()); history.setText(sb.length()==0?"Aún no hay registros de este indicador.":sb.toString().trim()); ArrayList<Sample> s=new ArrayList<>(); for(int i=0;i<a.length();i++){ JSONObject r=a.optJSONObject(i); if(r==null||r.optInt("metric",-1)!=metric)continue; double v=r.optDouble("value",Double.NaN); long t=r.optLong("time",0); if(Double.isFinite(v)&&t>0&&t<=System.currentTimeMillis()+600000) s.add(new Sample(t,v)); } Collections.sort(s,(x,y)->Long.compare(x.time,y.time)); chart.setSamples(s);
          // A pending request counts as answered once the latest record's time is at or after
          // started; resetting started to 0 makes the polling runnable stop at its next check. Any
          // exception while reading or parsing leaves only the error status.
          if(started>0 && latest!=null && latest.optLong("time")>=started){ status.setText("Lectura recibida y guardada · "+new SimpleDateFormat("HH:mm:ss",Locale.getDefault()).format(new Date(latest.optLong("time")))); measure.setEnabled(true); started=0; }
        }catch(Exception e){ status.setText("No se pudo consultar el historial cifrado."); } }
    /**
     * dp rounds to the nearest pixel: at density 2.75, dp(20) gives 55 plus 0.5, truncated to 55.
     * unit maps metric codes to suffixes; code 10 shows km only while HealthConnectStore is
     * active, and unknown codes get no suffix.
     */
    private TextView txt(String s,int sp,int c,boolean bold){TextView t=new TextView(this); t.setText(s); t.setTextSize(sp); t.setTextColor(c); if(bold)t.setTypeface(Typeface.DEFAULT,Typeface.BOLD);return t;} private GradientDrawable bg(int c,int r){GradientDrawable d=new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(r)); return d;} private int dp(float v){return (int)(v*getResources().getDisplayMetrics().density+.5f);} private String unit(){switch(metric){case 0:return " lpm";case 1:return " ms";case 3:case 4:return " mmHg";case 5:return " mg/dL";case 6:return " h";case 7:return " pasos";case 8:return " %";case 9:return " kcal";case 10:return HealthConnectStore.active(this)?" km":" (unidad SDK por confirmar)";case 11:return " °C";default:return "";}}
    /**
     * Whole values print without decimals, so 72.0 shows as 72; others get one decimal with the
     * locale's separator, so 7.46 shows as 7.5 or 7,5.
     */
    private String number(double v){return v==Math.rint(v)?String.valueOf((long)v):String.format(Locale.getDefault(),"%.1f",v);}
    /**
     * One chart point: a record's timestamp in milliseconds and its value, kept only after update
     * has filtered out bad times and non-finite values.
     */
    private static final class Sample{final long time; final double value; Sample(long t,double v){time=t;value=v;}}
    /**
     * Draws the sorted samples as a line inside a plot area inset 53 dp left, 18 dp right, 22 dp
     * top and 43 dp bottom, which leaves room for the value and date labels. setSamples copies the
     * list, so later changes to the caller's list do not affect the drawing.
     */
    private final class ReadingChart extends View { private final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG); private final ArrayList<Sample> s=new ArrayList<>(); ReadingChart(){super(MetricDetailActivity.this);setBackground(bg(Color.WHITE,19));setLayerType(LAYER_TYPE_SOFTWARE,null);} void setSamples(List<Sample> x){s.clear();s.addAll(x);invalidate();} @Override protected void onDraw(Canvas c){super.onDraw(c); float w=getWidth(),h=getHeight(), l=dp(53), r=w-dp(18), t=dp(22), b=h-dp(43); p.setTypeface(Typeface.DEFAULT); p.setTextSize(dp(11)); p.setStrokeWidth(dp(1)); if(s.isEmpty()){p.setColor(GRAY);p.setStyle(Paint.Style.FILL);c.drawText("Sin registros para representar",dp(18),h/2,p);return;}
      // The value range is widened by the larger of 13% of the spread and 2% of the maximum:
      // readings from 60 to 80 give a pad of 2.6 and an axis from 57.4 to 82.6. If every reading
      // is 0 the pad would be 0, so 1 is used to avoid dividing by zero. Five gridlines are
      // labelled from max at the top down to min. duration is at least 1 ms, so a single sample
      // maps to x=l, which is why its dot is drawn at the left edge. The end-date label is skipped
      // when only one time exists and is never drawn starting left of the plot.
      double mn=Double.POSITIVE_INFINITY,mx=Double.NEGATIVE_INFINITY; for(Sample z:s){mn=Math.min(mn,z.value);mx=Math.max(mx,z.value);}double pad=Math.max((mx-mn)*.13,Math.abs(mx)*.02); if(pad==0)pad=1; mn-=pad;mx+=pad; p.setColor(-1840151); p.setStyle(Paint.Style.STROKE); for(int i=0;i<=4;i++){float y=t+(b-t)*i/4f;c.drawLine(l,y,r,y,p);} p.setStyle(Paint.Style.FILL); p.setColor(GRAY); for(int i=0;i<=4;i++){double v=mx-(mx-mn)*i/4.0; c.drawText(number(v),dp(7),t+(b-t)*i/4f+dp(4),p);} long t0=s.get(0).time,t1=s.get(s.size()-1).time,duration=Math.max(1,t1-t0); Path path=new Path(); boolean first=true; for(Sample z:s){float x=(float)((double)(z.time-t0)/duration)*(r-l)+l; float y=b-(float)((z.value-mn)/(mx-mn))*(b-t); if(first){path.moveTo(x,y);first=false;}else path.lineTo(x,y);} p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(dp(2.5f)); p.setColor(GREEN); c.drawPath(path,p); p.setStyle(Paint.Style.FILL); if(s.size()==1)c.drawCircle(l,b-(float)((s.get(0).value-mn)/(mx-mn))*(b-t),dp(4),p); else c.drawCircle(r,b-(float)((s.get(s.size()-1).value-mn)/(mx-mn))*(b-t),dp(4),p); SimpleDateFormat f=new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()); p.setColor(GRAY); p.setTextSize(dp(10)); String left=f.format(new Date(t0)),right=f.format(new Date(t1)); c.drawText(left,l,b+dp(23),p); float rw=p.measureText(right); if(t1!=t0)c.drawText(right,Math.max(l,r-rw),b+dp(23),p); }}
}
