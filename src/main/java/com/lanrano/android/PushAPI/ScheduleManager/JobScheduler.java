/*
 * Schedules and cancels a notification's delivery through the platform job scheduler. The
 * notification's system id serves as the job id, so cancelSchedule finds the job that setSchedule
 * made, and scheduling the same id again replaces the pending job.
 */
package com.lanrano.android.PushAPI.ScheduleManager;

import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import com.lanrano.android.PushAPI.NTJobService;
import com.lanrano.android.PushAPI.NTNotification;

/**
 * Runs NTJobService at the trigger time with the notification's JSON under "notification". The
 * job id is the notification's system id.
 */
public class JobScheduler implements IScheduler {
    private final Context mContext;

    public JobScheduler(Context context) {
        mContext = context;
    }

    private android.app.job.JobScheduler getJobScheduler() {
        // Fully qualified because this class has the same simple name as the platform service.
        return (android.app.job.JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public void setSchedule(NTNotification notification) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("notification", notification.getJsonObject().toString());
        // The trigger time is absolute, and the delay is measured from now and clamped at zero. A
        // trigger 60000 ms ahead gives 60000. A trigger already passed gives 0, so the job may run
        // at once.
        long delay = Math.max(0, notification.getTriggerTime() - System.currentTimeMillis());
        // The minimum latency and the deadline are equal, so the job runs about when it is due
        // rather than waiting for other conditions.
        getJobScheduler().schedule(new JobInfo.Builder(notification.getSystemId(), new ComponentName(mContext, NTJobService.class))
                .setMinimumLatency(delay)
                .setOverrideDeadline(delay)
                .setExtras(extras)
                .build());
    }

    @Override
    public void cancelSchedule(NTNotification notification) {
        getJobScheduler().cancel(notification.getSystemId());
    }
}
