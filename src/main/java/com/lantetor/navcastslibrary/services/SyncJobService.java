/*
 * Schedules one persisted background sync job and runs it through BackgroundSyncHelper when the
 * system starts it. startSync skips scheduling if a job with JOB_ID is pending, and onStopJob
 * tears down the helper that onStartJob created.
 */
package com.lantetor.navcastslibrary.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.lantetor.navcastslibrary.App;

import net.vrallev.android.cat.Cat;

/**
 * Runs the background sync as a scheduled job.
 */
public class SyncJobService extends JobService {

    private BackgroundSyncHelper backgroundSyncHelper;
    public JobParameters jobParameters;
    private static final int JOB_ID = 0;

    public static void startSync() {
        JobScheduler jobScheduler = (JobScheduler) App.getAppContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Any pending job with JOB_ID counts as already scheduled, so repeated calls leave
            // only one job queued.
            for (JobInfo jobInfo : jobScheduler.getAllPendingJobs()) {
                if (jobInfo.getId() == JOB_ID) {
                    Cat.d("Job already exists");
                    return;
                }
            }

            Cat.d("Scheduled a new job");
            ComponentName componentName = new ComponentName(App.getAppContext(), SyncJobService.class);
            // The job runs only while the device is idle and charging, with any network;
            // setPersisted keeps it across reboots.
            JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, componentName)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setRequiresDeviceIdle(true)
                    .setRequiresCharging(true)
                    .setPersisted(true);
            Cat.d("Scheduled a job with id " + builder.build().getId());
            jobScheduler.schedule(builder.build());
        }
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.jobParameters = jobParameters;
        backgroundSyncHelper = new BackgroundSyncHelper(this, false);
        // Returning true tells JobScheduler that the work goes on after this method, so the job
        // counts as running until jobFinished is called.
        return true;
    }


    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        backgroundSyncHelper.destroy();
        // This runs when constraints stop holding before the work ends; the helper is torn down,
        // and both jobFinished and the true return ask for a reschedule.
        jobFinished(jobParameters, true);
        return true;
    }
}
