/*
 * Schedules and cancels a notification's delivery through AlarmManager. setSchedule and
 * cancelSchedule build the same broadcast PendingIntent from the notification, with the same
 * action, receiver and system id. That is why a cancel reaches the alarm that an earlier set made.
 */
package com.lanrano.android.PushAPI.ScheduleManager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanrano.android.PushAPI.AlarmReceiver;
import com.lanrano.android.PushAPI.NTNotification;

/**
 * Sets an alarm that broadcasts the action to AlarmReceiver at the trigger time, with the
 * notification's JSON under "notification". One alarm per system id.
 */
public class AlarmScheduler implements IScheduler {
    private final Context mContext;
    private final String mAction;

    public AlarmScheduler(Context context, String action) {
        mContext = context;
        mAction = action;
    }

    private PendingIntent getPendingIntent(NTNotification notification) {
        Intent intent = new Intent(mContext, AlarmReceiver.class).setAction(mAction)
                .putExtra("notification", notification.getJsonObject().toString());
        // The system id is the request code. A second notification with the same id therefore
        // replaces the first one's alarm, and FLAG_UPDATE_CURRENT puts the new JSON into its
        // extras. FLAG_IMMUTABLE stops the receiving side from filling in the intent.
        return PendingIntent.getBroadcast(mContext, notification.getSystemId(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void setSchedule(NTNotification notification) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads the trigger time as wall-clock milliseconds and wakes the device. set()
        // lets the system deliver the alarm inexactly.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getTriggerTime(), getPendingIntent(notification));
    }

    @Override
    public void cancelSchedule(NTNotification notification) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // Cancel matches on action, component and request code but not on extras, so a changed
        // notification JSON still cancels the same alarm.
        alarmManager.cancel(getPendingIntent(notification));
    }
}
