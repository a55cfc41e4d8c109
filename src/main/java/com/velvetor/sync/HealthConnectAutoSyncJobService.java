/*
 * Runs Health Connect imports on a periodic background schedule only while three conditions hold:
 * upload allowed, credential linked, and background read permission granted. configure either
 * cancels the job or schedules it without replacing a pending one. The job rechecks the same
 * conditions, records the outcome in shared preferences and requests a portal upload when records
 * were saved.
 */
package com.velvetor.sync;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Sincronización periódica mientras la app está cerrada, si el usuario lo permitió. */
public final class HealthConnectAutoSyncJobService extends JobService {
    /**
     * The same id is used to cancel the job, to look it up and to schedule it, so there is at most
     * one instance.
     */
    private static final int JOB_ID = 7235;
    static final String BACKGROUND_READ = "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND";

    static boolean backgroundGranted(Context context) {
        // Solo Android 14+ ofrece el permiso de lectura en segundo plano.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && context.checkSelfPermission(BACKGROUND_READ)
                == PackageManager.PERMISSION_GRANTED;
    }

    static void configure(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        // If any precondition fails, an existing schedule is cancelled, so withdrawing any
        // condition stops later runs once configure is called again.
        if (!HealthConnectStore.uploadAllowed(context) || !MobileCredential.isLinked(context)
                || !backgroundGranted(context)) {
            scheduler.cancel(JOB_ID);
            return;
        }
        // Hourly period with a 15-minute flex window; the job is not persisted, so it does not
        // survive a reboot unless configure runs again.
        JobInfo info = new JobInfo.Builder(JOB_ID, new ComponentName(context, HealthConnectAutoSyncJobService.class))
                .setPeriodic(AlarmManager.INTERVAL_HOUR, 15 * 60 * 1000)
                .setPersisted(false).build();
        // Scheduling only when nothing is pending keeps repeated configure calls from resetting
        // the period.
        if (scheduler.getPendingJob(JOB_ID) == null) scheduler.schedule(info);
    }

    @Override public boolean onStartJob(JobParameters params) {
        if (!HealthConnectStore.uploadAllowed(this) || !MobileCredential.isLinked(this) || !backgroundGranted(this)) return false;
        try {
            // The import completes asynchronously; returning true keeps the job alive until this
            // callback calls jobFinished without requesting a retry.
            new HealthConnectReader(this).importRecent((saved, message) -> {
                getSharedPreferences("nh_health_connect_settings", MODE_PRIVATE).edit()
                        .putString("auto_sync_status", message)
                        .putLong("auto_sync_at", System.currentTimeMillis()).apply();
                if (saved > 0) PortalUploadJobService.request(this);
                jobFinished(params, false);
            });
            return true;
        } catch (Exception error) {
            getSharedPreferences("nh_health_connect_settings", MODE_PRIVATE).edit()
                    .putString("auto_sync_status", "No se pudo consultar Salud Conectada en segundo plano.").apply();
            return false;
        }
    }

    /**
     * Returning true asks the scheduler to reschedule a run that the system stopped.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
