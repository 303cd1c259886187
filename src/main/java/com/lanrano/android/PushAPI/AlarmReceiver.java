/*
 * Handles the alarm broadcast for a scheduled local notification: for the schedule manager's
 * action it rebuilds the notification from the "notification" JSON extra, posts it, and drops the
 * matching entry from the saved schedule list.
 */
package com.lanrano.android.PushAPI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanrano.android.Common.Debug;

import java.util.Locale;

import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String mTag = "PushAPI:AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Debug.Log(mTag, String.format(Locale.ENGLISH, "onReceive action: %s", action));

        if (action == null) {
            return;
        }
        if (action.equals(NotificationScheduleManager.ACTION_FILTER)) {
            try {
                NTNotification ntn = NTNotification.FromJSON(new JSONObject(intent.getStringExtra("notification")));
                NTNotificationManager.send(context, ntn);
                // Removing the entry after sending keeps the persisted list from holding alarms
                // that have already fired.
                NotificationScheduleManager.GetInstance(context).removeScheduleForSystemId(ntn.getSystemId());
            } catch (Exception e) {
                Debug.Error(mTag, String.format(Locale.ENGLISH, "onReceive failed: %s", e.getMessage()));
            }
        }
    }
}
