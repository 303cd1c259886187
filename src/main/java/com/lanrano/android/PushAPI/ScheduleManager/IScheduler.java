package com.lanrano.android.PushAPI.ScheduleManager;

import com.lanrano.android.PushAPI.NTNotification;

import org.json.JSONException;

/**
 * Has the system deliver a notification at its trigger time, or no longer.
 */
public interface IScheduler {
    void setSchedule(NTNotification notification) throws JSONException;

    void cancelSchedule(NTNotification notification) throws JSONException;
}
