/*
 * Uploads locally stored wearable readings to the portal on one background thread. uploadAsync
 * reads the band journal and the Health Connect journal and passes each to process. process
 * filters, converts, validates and deduplicates the entries, then posts them in chunks of up to
 * 500 when the mobile link has the wearables_sync capability. Each source fills its own Result,
 * and saveStatus writes both results with summed counters after every run. IO has only one thread,
 * so overlapping calls run in turn.
 */
package com.velvetor.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PortalSync {
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * 370 days in milliseconds: 370 × 86,400,000 = 31,968,000,000. Readings older than this are
     * counted as expired and never sent.
     */
    private static final long MAX_AGE_MS = 370L * 24L * 60L * 60L * 1000L;
    private static final int BATCH_SIZE = 500;
    private static final String SOURCE_NH = "Pulsera N&H";
    private static final String SOURCE_EXTERNAL = "Dispositivo externo";

    private PortalSync() {}

    /**
     * Creates a random UUID on the first call and stores it with commit, so later calls return the
     * same value.
     */
    static String installationId(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("nh_portal_device", Context.MODE_PRIVATE);
        String value = preferences.getString("installation_id", null);
        if (value == null) {
            value = UUID.randomUUID().toString();
            preferences.edit().putString("installation_id", value).commit();
        }
        return value;
    }

    private static final class Result {
        final String label; int local; int eligible; int sent; int unsupported; int invalid; int expired;
        String code; String message; boolean retry;
        Result(String label){this.label=label;}
        String summary(){return label+": "+message;}
    }

    private static void saveStatus(Context activityContext,Result band,Result external){
        SharedPreferences.Editor e=activityContext.getSharedPreferences("nh_portal_status",Context.MODE_PRIVATE).edit();
        // last_code merges both sources: RETRY if either needs a retry, otherwise both codes
        // joined, for example CONFIRMED/NOT_AUTHORIZED.
        e.putString("last_result",band.summary()+"\n"+external.summary())
            .putString("hband_result",band.message).putString("external_result",external.message)
            .putString("hband_code",band.code).putString("external_code",external.code)
            .putLong("last_time",System.currentTimeMillis())
            .putInt("local_count",band.local+external.local)
            .putInt("eligible_count",band.eligible+external.eligible)
            .putInt("sent_count",band.sent+external.sent)
            .putInt("unsupported_count",band.unsupported+external.unsupported)
            .putInt("invalid_count",band.invalid+external.invalid)
            .putInt("expired_count",band.expired+external.expired)
            .putString("last_code",band.retry||external.retry?"RETRY":band.code+"/"+external.code)
            .putString("active_source",HealthConnectStore.active(activityContext)?SOURCE_EXTERNAL:SOURCE_NH);
        e.apply();
    }

    static void uploadAsync(Context activityContext){ uploadAsync(activityContext,null); }

    static void uploadAsync(Context activityContext, Consumer<Boolean> completion){
        // The application context is captured so the queued task does not keep the calling
        // Activity alive.
        Context ctx=activityContext.getApplicationContext();
        IO.execute(()->{
            Result band=new Result(SOURCE_NH);
            Result external=new Result(SOURCE_EXTERNAL);
            try{
                boolean linked=MobileCredential.isLinked(ctx);
                boolean authorized=linked&&MobileApi.hasCapability(ctx,"wearables_sync");
                // When linked but lacking the capability, one attempt is made to set up the
                // wearable connection; its failure is ignored and the capability is checked again.
                if(linked&&!authorized){
                    try{MobileApi.ensureWearableConnection(ctx);}catch(Exception ignored){}
                    authorized=MobileApi.hasCapability(ctx,"wearables_sync");
                }
                try{
                    // Each source is processed even without authorization, so its counts are still
                    // reported, and a read failure in one source does not stop the other.
                    JSONArray backup=new JSONArray(SecureStore.read(ctx));
                    process(ctx,backup,false,authorized,band);
                }catch(Exception e){band.code="LOCAL_READ_ERROR";band.message="No se pudo abrir el diario cifrado de la Pulsera N&H.";}
                if(!HealthConnectStore.uploadAllowed(ctx)){
                    external.code="DISABLED";external.message="Envío no autorizado o fuente desactivada; los datos existentes permanecen en el móvil.";
                }else{
                    try{
                        JSONArray records=HealthConnectStore.read(ctx);
                        process(ctx,records,true,authorized,external);
                    }catch(Exception e){external.code="LOCAL_READ_ERROR";external.message="No se pudo abrir el diario cifrado del dispositivo externo.";}
                }
            }finally{
                // finally ensures the status is written and completion is called even if an
                // exception escapes. completion receives true when either source needs a retry,
                // and its own exceptions are swallowed.
                saveStatus(ctx,band,external);
                if(completion!=null)try{completion.accept(Boolean.valueOf(band.retry||external.retry));}catch(Exception ignored){}
            }
        });
    }

    private static void process(Context ctx,JSONArray backup,boolean external,boolean authorized,Result r){
        JSONArray batch=new JSONArray();
        HashSet<String> localKeys=new HashSet<>();
        long now=System.currentTimeMillis();
        for(int i=0;i<backup.length();i++){
            JSONObject item=backup.optJSONObject(i);
            // Entries that are not objects, or whose origin does not match this source, are
            // skipped without being counted.
            if(item==null||!(external?"HealthConnect":"HBand").equals(item.optString("origin")))continue;
            r.local++;
            int metric=item.optInt("metric",-1);
            String type;String unit;
            // Metric codes map to a portal type and unit; any other code, including a missing one
            // read as -1, counts as unsupported.
            switch(metric){
                case 0:type="heart_rate";unit="bpm";break; case 1:type="hrv_rmssd";unit="ms";break;
                case 6:type="sleep_minutes";unit="min";break; case 7:type="steps";unit="count";break;
                case 8:type="oxygen_saturation";unit="%";break; case 9:type="active_calories";unit="kcal";break;
                case 10:type="distance";unit="m";break; case 11:type="body_temperature";unit="°C";break;
                default:r.unsupported++;continue;
            }
            double value=item.optDouble("value",Double.NaN);
            // Sleep is multiplied by 60 and distance by 1000 before the range checks, so 7.5
            // becomes 450 and 2.3 becomes 2300, both inside their limits.
            if(metric==6)value*=60d; if(metric==10)value*=1000d;
            long measured=item.optLong("time",0L);
            // A missing time reads as 0, skips this age test, and is then rejected as invalid
            // below. That check also allows up to 600,000 ms (10 minutes) into the future.
            if(measured>0&&measured<now-MAX_AGE_MS){r.expired++;continue;}
            // Reject non-finite values, future timestamps and out-of-range readings per metric
            if(!Double.isFinite(value)||measured<=0||measured>now+600_000L
                ||metric==0&&(value<20||value>260)||metric==1&&(value<1||value>500)
                ||metric==6&&(value<0||value>1440)||metric==7&&(value<0||value>200000)
                ||metric==8&&(value<50||value>100)||metric==9&&(value<0||value>20000)
                ||metric==10&&(value<0||value>500000)||metric==11&&(value<25||value>45)){r.invalid++;continue;}
            // Health Connect entries reuse their record_id. Band ids join device, type and time,
            // with the device's colons made hyphens to keep separators distinct: device AA:BB,
            // heart_rate at 1000 gives hband:AA-BB:heart_rate:1000, the same on every run.
            String externalId;
            if(external){externalId=item.optString("record_id","");}
            else{externalId="hband:"+item.optString("device","unknown").replace(':','-')+":"+type+":"+measured;}
            // An empty id counts as invalid. A repeated id in this run is dropped without being
            // counted as anything, though it already counted toward local.
            if(externalId.isEmpty()||!localKeys.add(externalId)){if(externalId.isEmpty())r.invalid++;continue;}
            String iso=Instant.ofEpochMilli(measured).toString();
            // A failure while building the JSON counts the entry as invalid.
            try{
                JSONObject metadata=new JSONObject().put("source",r.label).put("clinical_use",false);
                if(external){metadata.put("provider_package",item.optString("source_package","unknown")).put("import_method","Health Connect");}
                else{metadata.put("device_model","H7");}
                batch.put(NHPortalApi.measurement(externalId,type,iso,iso,value,unit,external?"com.velvetor.sync.health_connect":"com.velvetor.sync.hband",metadata));
            }catch(Exception e){r.invalid++;}
        }
        // Battery is added only for the band source and shares localKeys, so it cannot repeat an
        // id already in the batch.
        if(!external)addBattery(ctx,batch,localKeys,r,now);
        // eligible includes any battery entry and is set before the authorization check, so it is
        // reported even when nothing is sent.
        r.eligible=batch.length();
        if(!authorized){r.code="NOT_AUTHORIZED";r.message="Datos locales conservados. Vinculación sin permiso wearables_sync.";return;}
        if(r.eligible==0){r.code="NO_DATA";r.message="Sin mediciones nuevas compatibles para enviar.";return;}
        try{
            // Upload in chunks of BATCH_SIZE measurements
            for(int i=0;i<batch.length();i+=BATCH_SIZE){
                // Each pass copies up to 500 entries, so 1203 eligible entries go out as 500, 500
                // and 203.
                JSONArray part=new JSONArray();
                for(int j=i;j<Math.min(i+BATCH_SIZE,batch.length());j++)part.put(batch.getJSONObject(j));
                JSONObject payload=new JSONObject().put("measurements",part).put("deleted_external_ids",new JSONArray()).put("client_time",Instant.now().toString());
                JSONObject response=MobileApi.post(ctx,"/patient/wearables/sync",payload);
                // A chunk is confirmed only by ok=true and an accepted count between 0 and the
                // chunk size. Anything else throws and ends with RETRY, while sent keeps what
                // earlier chunks accepted.
                if(!response.optBoolean("ok",false)) throw new IllegalStateException("Respuesta sin ok=true");
                int accepted=response.optInt("accepted",-1);
                if(accepted<0||accepted>part.length()) throw new IllegalStateException("Número de aceptadas no verificable");
                r.sent+=accepted;
            }
            r.code="CONFIRMED";r.message="Servidor confirmó "+r.sent+" de "+r.eligible+" mediciones (incluye reenvíos idempotentes).";
        }catch(MobileApi.ApiException error){
            r.code="HTTP_"+error.status;r.message="Servidor rechazó carga HTTP "+error.status+"; diario conservado.";
            // Only 408, 429 and 5xx statuses ask for a retry; other rejections are final for this
            // run.
            r.retry=error.status==408||error.status==429||error.status>=500;
        }catch(Exception e){r.code="RETRY";r.message="Envío no confirmado; diario conservado para reintentar.";r.retry=true;}
    }

    /**
     * Adds the last stored battery percentage as one band measurement. It requires a known MAC
     * that matches the paired device (ignoring case) when one is paired, a value from 0 to 100,
     * and a time within the same window as other readings. It counts toward local only when added.
     */
    private static void addBattery(Context ctx,JSONArray batch,HashSet<String> localKeys,Result r,long now){
        SharedPreferences prefs=ctx.getSharedPreferences("nh_battery",Context.MODE_PRIVATE);
        if(!prefs.contains("percent"))return;
        int value=prefs.getInt("percent",-1);
        long measured=prefs.getLong("updated",0);
        String mac=prefs.getString("mac","");
        String paired=ctx.getSharedPreferences("nh_v5_paired_device",Context.MODE_PRIVATE).getString("mac","");
        if(mac.isEmpty()||!paired.isEmpty()&&!paired.equalsIgnoreCase(mac)||value<0||value>100||measured<=0||measured>now+600_000L||measured<now-MAX_AGE_MS)
            return;
        // The id follows the band pattern with battery as the type, so the same reading gets the
        // same id on each run.
        String id="hband:"+mac.replace(':','-')+":battery:"+measured;
        if(!localKeys.add(id))return;
        try{String iso=Instant.ofEpochMilli(measured).toString();
            batch.put(NHPortalApi.measurement(id,"battery",iso,iso,value,"%","com.velvetor.sync.hband",
                new JSONObject().put("source",SOURCE_NH).put("device_model","H7").put("clinical_use",false)));
            r.local++;
        }catch(Exception e){r.invalid++;}
    }
}
