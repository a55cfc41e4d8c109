/*
 * Runs BloodPressureQueue.retry on a background thread once the job scheduler sees any network, at
 * least five minutes after schedule is called. After each run it asks for another attempt, with
 * exponential backoff from 15 minutes, only while hasPending still reports a deliverable reading.
 */
package com.velvetor.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/** Retries queued blood-pressure measurements when any network is available. */
public final class BloodPressureRetryService extends JobService {
    /**
     * Fixed job id; scheduling again with it replaces a pending job instead of adding a second.
     */
    private static final int JOB = 7238;

    static void schedule(Context context) {
        // Any failure, including a missing scheduler, is ignored, so callers get no sign that no
        // retry was set up.
        try {
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler == null) return;
            scheduler.schedule(new JobInfo.Builder(
                    JOB, new ComponentName(context, BloodPressureRetryService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setMinimumLatency(5 * 60 * 1000L)
                    .setPersisted(false)
                    .setBackoffCriteria(15 * 60 * 1000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build());
        } catch (Exception ignored) {}
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // onStartJob runs on the main thread, so the network work goes to its own thread and true
        // keeps the job open until jobFinished.
        new Thread(() -> {
            try { BloodPressureQueue.retry(this); } catch (Exception ignored) {}
            boolean more = false;
            // If hasPending throws, more stays false and no further attempt is requested.
            try { more = BloodPressureQueue.hasPending(this); } catch (Exception ignored) {}
            jobFinished(params, more);
        }, "NH-BP-Retry").start();
        return true;
    }

    /**
     * Returning true asks for a reschedule when the system stops the job early; this method does
     * not stop the worker thread.
     */
    @Override public boolean onStopJob(JobParameters params) { return true; }
}
