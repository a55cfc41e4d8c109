/*
 * Imports the last seven days of readings from the platform Health Connect service into a JSON
 * array and hands them to HealthConnectStore for encrypted storage. Steps, distance and active
 * calories are fetched as one aggregate total per local calendar day. Heart rate, oxygen
 * saturation and sleep are read record by record, in pages. Each query is asynchronous and reports
 * on the main executor, and importRecent chains them as continuations in a fixed order (steps,
 * distance, calories, heart rate, oxygen, sleep), skipping categories without read permission, so
 * one query finishes before the next starts. The imported array, failure count and failed-metric
 * set fill up along the chain; the last step merges them on a background thread, saves a
 * per-category diagnostic text and reports through Callback.
 */
package com.velvetor.sync;

import android.content.Context;
import android.content.pm.PackageManager;
import android.health.connect.AggregateRecordsRequest;
import android.health.connect.AggregateRecordsResponse;
import android.health.connect.HealthConnectException;
import android.health.connect.HealthConnectManager;
import android.health.connect.ReadRecordsRequestUsingFilters;
import android.health.connect.ReadRecordsResponse;
import android.health.connect.TimeInstantRangeFilter;
import android.health.connect.datatypes.ActiveCaloriesBurnedRecord;
import android.health.connect.datatypes.AggregationType;
import android.health.connect.datatypes.DistanceRecord;
import android.health.connect.datatypes.HeartRateRecord;
import android.health.connect.datatypes.OxygenSaturationRecord;
import android.health.connect.datatypes.Record;
import android.health.connect.datatypes.SleepSessionRecord;
import android.health.connect.datatypes.StepsRecord;
import android.os.Build;
import android.os.OutcomeReceiver;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.ToDoubleFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class HealthConnectReader {
  /**
   * importRecent calls done directly on the calling thread for its early exits; otherwise it posts
   * done to the main executor after storage. In that case imported is the row count merge kept in
   * the whole store, not just this run's rows.
   */
  interface Callback { void done(int imported, String diagnostic); }

  private final Context app;
  /**
   * Rows accumulate here from every query in the chain and are read only at the end, by
   * HealthConnectStore.merge and diagnostic.
   */
  private final JSONArray imported = new JSONArray();
  private final HealthConnectManager healthManager;
  /**
   * Counts failed queries, not metrics: every failed day of an aggregate adds one, so a single
   * metric can add up to 7.
   */
  private int failures = 0;
  /**
   * Metric codes whose query failed at least once; diagnostic reports these as a query error
   * unless permission is missing.
   */
  private final Set<Integer> failedMetrics = new HashSet<>();

  HealthConnectReader(Context context) {
    app = context.getApplicationContext();
    // HealthConnectManager exists as a system service only from API 34, so on older devices this
    // stays null and available() returns false.
    healthManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? app.getSystemService(HealthConnectManager.class) : null;
  }

  boolean available() { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && healthManager != null; }

  /**
   * Builds the platform permission name from a category suffix, e.g. "HEART_RATE" gives
   * android.permission.health.READ_HEART_RATE. The check runs at call time, so it reflects
   * permissions revoked since an earlier run.
   */
  private boolean granted(String type) {
    return app.checkSelfPermission("android.permission.health.READ_" + type)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Absolute window ending now and starting days × 24 hours earlier, unlike aggregateDay, which
   * uses local midnights.
   */
  private TimeInstantRangeFilter range(int days) {
    return new TimeInstantRangeFilter.Builder()
        .setStartTime(Instant.now().minus(Duration.ofDays(days)))
        .setEndTime(Instant.now()).build();
  }

  /**
   * Package of the app that wrote the record; a null or empty name, or any exception while reading
   * metadata, gives "unknown", so source_package is never empty.
   */
  private String src(Record r) {
    try {
      String pkg = r.getMetadata().getDataOrigin().getPackageName();
      return pkg == null || pkg.isEmpty() ? "unknown" : pkg;
    } catch (Exception ignored) { return "unknown"; }
  }

  /**
   * Maps the record classes read through readPage to the metric codes used in add, so a failed
   * page read flags the right category; other classes give -1.
   */
  private int metricFor(Class<?> recordClass) {
    if (recordClass == HeartRateRecord.class) return 0;
    if (recordClass == OxygenSaturationRecord.class) return 8;
    if (recordClass == SleepSessionRecord.class) return 6;
    return -1;
  }

  /**
   * For each category, counts imported rows with its metric code and collects up to three distinct
   * source packages. The status shown follows a fixed precedence: missing permission, then a
   * failed query, then zero rows, otherwise the row count.
   */
  private String diagnostic() {
    String[] labels = {"Pasos", "Frecuencia cardíaca", "SpO₂", "Sueño", "Distancia", "Calorías activas"};
    // labels, metrics and permissions are parallel arrays and must stay index-aligned; e.g. index
    // 1 pairs the heart-rate label with code 0 and the HEART_RATE permission.
    int[] metrics = {7, 0, 8, 6, 10, 9};
    String[] permissions = {
        "STEPS", "HEART_RATE", "OXYGEN_SATURATION", "SLEEP",
        "DISTANCE", "ACTIVE_CALORIES_BURNED"
    };
    StringBuilder out = new StringBuilder("Estado de las consultas (últimos 7 días):\n");
    for (int i = 0; i < labels.length; i++) {
      int count = 0;
      Set<String> origins = new LinkedHashSet<>();
      for (int j = 0; j < imported.length(); j++) {
        JSONObject row = imported.optJSONObject(j);
        if (row != null && row.optInt("metric", -1) == metrics[i]) {
          count++;
          String origin = row.optString("source_package", "");
          // Aggregate rows carry the origin "aggregate", which is skipped, so steps, distance and
          // calories never list an origin. LinkedHashSet keeps first-seen order.
          if (!origin.isEmpty() && !"aggregate".equals(origin) && origins.size() < 3) origins.add(origin);
        }
      }
      out.append("• ").append(labels[i]).append(": ");
      if (!granted(permissions[i])) out.append("SIN PERMISO");
      else if (failedMetrics.contains(metrics[i])) out.append("ERROR DE CONSULTA");
      else if (count == 0) out.append("SIN DATOS DISPONIBLES");
      else out.append(count).append(" registros leídos");
      if (!origins.isEmpty()) out.append(" · origen: ").append(String.join(", ", origins));
      out.append('\n');
    }
    return out.append("Los pasos agregados pueden proceder del teléfono y no ")
        .append("necesariamente del reloj.\n")
        .append("'Sin datos' no significa que el sensor sea incompatible: ")
        .append("comprueba Samsung Health y sus permisos de escritura.")
        .toString();
  }

  /**
   * An empty id makes add drop the reading, because add requires a non-empty id.
   */
  private String recordId(Record r) {
    try { return r.getMetadata().getId(); }
    catch (Exception ignored) { return ""; }
  }

  private void add(int metric, double value, long time, String origin,
                   String recordId, String note) {
    // Zero values pass, but non-finite or negative values, times below 1 and missing ids are
    // dropped silently.
    if (!Double.isFinite(value) || value < 0 || time < 1 || recordId == null || recordId.isEmpty()) return;
    try {
      // record_id joins metric, origin and source id, so the store deduplicates per metric and
      // app. For example, a heart-rate sample from package p with id x at time t becomes
      // "hc:0:p:x:t".
      JSONObject item = new JSONObject()
         .put("metric", metric)
         .put("value", value)
         .put("time", time)
         .put("origin", "HealthConnect")
         .put("source_package", origin)
         .put("record_id", "hc:" + metric + ":" + origin + ":" + recordId)
         .put("notes", note + " · importado de Salud Conectada; no diagnóstico");
      imported.put(item);
    } catch (Exception ignored) {}
  }

  /**
   * Queries one local calendar day per call and recurses from the callback, counting daysLeft down
   * to 0, then runs next. With daysLeft 7 the day is today minus 6; with daysLeft 1 it is today.
   */
  private <T> void aggregateDay(
      AggregationType<T> aggregationType,
      int metric,
      String label,
      ToDoubleFunction<T> read,
      int daysLeft,
      Runnable next
  ) {
    if (daysLeft <= 0) { next.run(); return; }
    LocalDate localDay = LocalDate.now().minusDays(daysLeft - 1);
    // Local midnights in the system zone, so a day spans 23 or 25 hours across a daylight-saving
    // change.
    final Instant start = localDay.atStartOfDay(ZoneId.systemDefault()).toInstant();
    final Instant end = localDay.plusDays(1)
        .atStartOfDay(ZoneId.systemDefault()).toInstant();
    TimeInstantRangeFilter dayRange = new TimeInstantRangeFilter.Builder()
        .setStartTime(start).setEndTime(end).build();
    AggregateRecordsRequest<T> request = new AggregateRecordsRequest.Builder<T>(dayRange)
        .addAggregationType(aggregationType).build();
    try {
      healthManager.aggregate(request, app.getMainExecutor(),
          new OutcomeReceiver<AggregateRecordsResponse<T>, HealthConnectException>() {
            @Override public void onResult(AggregateRecordsResponse<T> result) {
              T total = result.get(aggregationType);
              // A day with no total adds nothing. The timestamp is one second before the day's
              // end, capped at now: past days get 23:59:59 local, and today gets the current time,
              // which keeps it inside merge's one-minute future limit. The id "day:<date>" with
              // origin "aggregate" lets a later import of the same day replace this total in
              // merge.
              if (total != null) add(
                  metric,
                  read.applyAsDouble(total),
                  Math.min(end.toEpochMilli() - 1000, System.currentTimeMillis()),
                  "aggregate",
                  "day:" + localDay,
                  label + " (total diario)"
              );
              // Recursion continues after empty, successful and failed days alike, so one bad day
              // stops neither later days nor later metrics.
              aggregateDay(aggregationType, metric, label, read, daysLeft - 1, next);
            }
            @Override public void onError(HealthConnectException ignored) {
              failures++;
              failedMetrics.add(metric);
              aggregateDay(aggregationType, metric, label, read, daysLeft - 1, next);
            }
          });
    } catch (Exception ignored) {
      failures++;
      failedMetrics.add(metric);
      aggregateDay(aggregationType, metric, label, read, daysLeft - 1, next);
    }
  }

  /**
   * Reads one record type over the last seven days, 500 records per page.
   */
  private <T extends Record> void readRecords(Class<T> type,
      Consumer<T> consumer, Runnable next) {
    ReadRecordsRequestUsingFilters<T> request =
        new ReadRecordsRequestUsingFilters.Builder<>(type)
            .setTimeRangeFilter(range(7))
            .setPageSize(500).build();
    readPage(type, consumer, request, 0, next);
  }

  private <T extends Record> void readPage(Class<T> type, Consumer<T> consumer,
      ReadRecordsRequestUsingFilters<T> request, int page, Runnable next) {
    try {
      healthManager.readRecords(request, app.getMainExecutor(),
          new OutcomeReceiver<ReadRecordsResponse<T>, HealthConnectException>() {
            @Override public void onResult(ReadRecordsResponse<T> response) {
              // A record whose conversion throws is skipped without marking the metric as failed.
              for (T record : response.getRecords()) {
                try { consumer.accept(record); } catch (Exception ignored) {}
              }
              long pageToken = response.getNextPageToken();
              // Stops when no token remains (-1) or at page index 40, so at most 41 pages, i.e.
              // 20,500 records, are read per type.
              if (pageToken == -1 || page >= 40) {
                next.run();
                return;
              }
              // A new request carries the page token; range(7) is evaluated again at this moment
              // for each page.
              ReadRecordsRequestUsingFilters<T> nextRequest =
                  new ReadRecordsRequestUsingFilters.Builder<>(type)
                      .setTimeRangeFilter(range(7))
                      .setPageSize(500)
                      .setPageToken(pageToken)
                      .build();
              readPage(type, consumer, nextRequest, page + 1, next);
            }
            // A failed page ends this type but still runs next, so later categories are read and
            // rows from earlier pages stay in imported.
            @Override public void onError(HealthConnectException ignored) {
              failures++;
              failedMetrics.add(metricFor(type));
              next.run();
            }
          });
    } catch (Exception ignored) {
      failures++;
      failedMetrics.add(metricFor(type));
      next.run();
    }
  }

  void importRecent(Callback callback) {
    if (!available()) {
      callback.done(0, "Salud Conectada requiere Android 14 o posterior en esta versión.");
      return;
    }
    boolean any = granted("STEPS") || granted("HEART_RATE")
        || granted("OXYGEN_SATURATION") || granted("SLEEP")
        || granted("DISTANCE")
        || granted("ACTIVE_CALORIES_BURNED");
    if (!any) {
      callback.done(0, "No hay categorías de Salud Conectada autorizadas.");
      return;
    }
    // The merge runs off the main thread because it decrypts, encrypts and commits synchronously.
    // If it throws, saved stays 0 and no new diagnostic is stored.
    Runnable finish = () -> new Thread(() -> {
      int saved = 0;
      String message;
      try {
        saved = HealthConnectStore.merge(app, imported);
        message = failures == 0
            ? "Lecturas importadas y cifradas en el móvil."
            : "Importación parcial: " + failures + " consultas fallaron; revisa el diagnóstico.";
        app.getSharedPreferences(HealthConnectStore.PREF, Context.MODE_PRIVATE)
            .edit()
            .putString("last_diagnostic", diagnostic())
            .putLong("last_diagnostic_at", System.currentTimeMillis())
            .apply();
      } catch (Exception exception) {
        message = "No se pudieron guardar todas las lecturas de forma segura.";
      }
      final int finalImported = saved;
      final String finalMessage = message;
      // Posting back makes the callback run on the main thread although the work ran on the worker
      // thread.
      app.getMainExecutor().execute(() -> callback.done(finalImported, finalMessage));
    }, "nh-health-journal").start();

    // The steps are declared in reverse order because each lambda captures the next one, and a
    // lambda can only refer to locals that are already declared.
    Runnable readSleep = () -> {
      if (!granted("SLEEP")) { finish.run(); return; }
      readRecords(SleepSessionRecord.class, r -> {
        // Whole minutes divided by 60, so 7 h 30 min gives 7.5; sessions of zero length or over 24
        // hours are dropped. The row is stamped at the session end.
        double hours = Duration.between(r.getStartTime(), r.getEndTime()).toMinutes() / 60.0;
        if (hours > 0 && hours <= 24) {
          add(6, hours, r.getEndTime().toEpochMilli(), src(r), recordId(r), "Sueño");
        }
      }, finish);
    };
    Runnable readOxygen = () -> {
      if (!granted("OXYGEN_SATURATION")) { readSleep.run(); return; }
      readRecords(OxygenSaturationRecord.class, r -> add(
          8,
          r.getPercentage().getValue(),
          r.getTime().toEpochMilli(),
          src(r),
          recordId(r),
          "SpO₂"
      ), readSleep);
    };
    Runnable readHeartRate = () -> {
      if (!granted("HEART_RATE")) { readOxygen.run(); return; }
      readRecords(HeartRateRecord.class, r -> {
        // Each sample becomes its own row. The sample time is appended to the record id, so
        // samples of one record don't collide in merge's deduplication.
        for (HeartRateRecord.HeartRateSample sample : r.getSamples()) {
          add(
              0,
              sample.getBeatsPerMinute(),
              sample.getTime().toEpochMilli(),
              src(r),
              recordId(r) + ":" + sample.getTime(),
              "Frecuencia cardíaca"
          );
        }
      }, readOxygen);
    };
    Runnable readCalories = () -> {
      if (!granted("ACTIVE_CALORIES_BURNED")) { readHeartRate.run(); return; }
      aggregateDay(
          ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL,
          9,
          "Calorías activas",
          e -> e.getInCalories() / 1000.0,
          7,
          readHeartRate
      );
    };
    Runnable readDistance = () -> {
      if (!granted("DISTANCE")) { readCalories.run(); return; }
      aggregateDay(
          DistanceRecord.DISTANCE_TOTAL,
          10,
          "Distancia",
          l -> l.getInMeters() / 1000.0,
          7,
          readCalories
      );
    };
    if (granted("STEPS")) {
      aggregateDay(
          StepsRecord.STEPS_COUNT_TOTAL,
          7,
          "Pasos",
          Number::doubleValue,
          7,
          readDistance
      );
    }
    else readDistance.run();
  }
}
