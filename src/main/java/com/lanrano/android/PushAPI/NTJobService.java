/*
 * Job entry point for scheduled local notifications: when the job fires, it reads the notification
 * JSON from the job extras, posts it, and removes its entry from the schedule list.
 */
package com.lanrano.android.PushAPI;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.lanrano.android.Common.Debug;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class NTJobService extends JobService {
    private static final String mTag = "PushAPI:NTJobService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            NTNotification notification = NTNotification.FromJSON(new JSONObject(jobParameters.getExtras().getString("notification")));
            NTNotificationManager.send(getApplicationContext(), notification);
            NotificationScheduleManager.GetInstance(getApplicationContext()).removeScheduleForSystemId(notification.getSystemId());
        } catch (JSONException | NullPointerException e) {
            Debug.Error(mTag, String.format(Locale.ENGLISH, "onStartJob failed: %s", e.getMessage()));
        }
        // Returning false tells the system that all work finished within this call, so no
        // jobFinished call follows.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // False means a stopped job is not rescheduled.
        return false;
    }
}
