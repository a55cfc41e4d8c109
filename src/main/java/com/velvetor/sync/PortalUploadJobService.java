/*
 * Runs the portal upload as a scheduled job that waits for any network and backs off exponentially
 * from 15 minutes. When the scheduler is missing, rejects the job or throws, the upload starts at
 * once through PortalSync.uploadAsync instead.
 */
package com.velvetor.sync;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

public final class PortalUploadJobService extends JobService {
    /**
     * A fixed ID means a new request replaces any pending job instead of adding another.
     */
    private static final int JOB_ID=7227;

    static void request(Context context){
        try{
            JobScheduler scheduler=(JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if(scheduler==null){
                PortalSync.uploadAsync(context);
                return;
            }
            JobInfo job=new JobInfo.Builder(
                JOB_ID,
                new ComponentName(context,PortalUploadJobService.class)
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(15*60_000L,JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build();
            if(scheduler.schedule(job)!=JobScheduler.RESULT_SUCCESS){
                PortalSync.uploadAsync(context);
            }
        }catch(Exception error){
            PortalSync.uploadAsync(context);
        }
    }

    @Override public boolean onStartJob(JobParameters parameters){
        PortalSync.uploadAsync(this,needsRetry->jobFinished(parameters,Boolean.TRUE.equals(needsRetry)));
        // Returning true keeps the job open until completion calls jobFinished, which asks for a
        // reschedule when either source needs a retry.
        return true;
    }
    /**
     * Returning true asks for a reschedule; the queued upload itself keeps running.
     */
    @Override public boolean onStopJob(JobParameters parameters){return true;}
}
