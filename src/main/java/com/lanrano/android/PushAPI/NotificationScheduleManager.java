/*
 * Keeps the app's pending local notifications in a process-wide singleton: an in-memory list
 * mirrored as a JSON array in the "push_pref" preferences, plus one scheduler that fires each
 * entry. The scheduler is picked once, when the instance is built: AlarmScheduler when the stored
 * flag is set, JobScheduler otherwise. addSchedule records, schedules and saves a notification,
 * and the remove methods cancel and delete entries and then save again. AlarmReceiver and
 * NTJobService call removeScheduleForSystemId once a notification has been posted, and each add
 * and remove method holds the list's lock.
 */
package com.lanrano.android.PushAPI;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.PushAPI.ScheduleManager.AlarmScheduler;
import com.lanrano.android.PushAPI.ScheduleManager.IScheduler;
import com.lanrano.android.PushAPI.ScheduleManager.JobScheduler;

import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class NotificationScheduleManager {
    private static final String mTag = "PushAPI:NotificationScheduleManager";
    private static final String LIST_KEY = "LOCAL_NOTIFICATION_HISTORY";
    /**
     * AlarmReceiver compares incoming broadcast actions with this same string, so both sides must
     * agree.
     */
    static final String ACTION_FILTER = "com.lanrano.android.PushAPI.USE_ALARM";
    private static NotificationScheduleManager mInstance = null;
    private final SharedPreferences mPrefs;
    private final LinkedList<NTNotification> mNotificationList;
    private final IScheduler mScheduler;

    /**
     * Only the first caller's context is used; later calls get the same instance, whatever context
     * they pass.
     */
    public static NotificationScheduleManager GetInstance(Context context) {
        synchronized (NotificationScheduleManager.class) {
            if (mInstance == null) {
                mInstance = new NotificationScheduleManager(context);
            }
        }

        return mInstance;
    }

    private NotificationScheduleManager(Context context) {
        mPrefs = context.getSharedPreferences("push_pref", Context.MODE_PRIVATE);

        // The flag is read only at construction, so a change to it takes effect only in a new
        // process.
        boolean useAlarm = mPrefs.getBoolean("useAlarmManagerForLocalNotifications", false);
        if (useAlarm) {
            mScheduler = new AlarmScheduler(context, ACTION_FILTER);
        } else {
            mScheduler = new JobScheduler(context);
        }

        // load saved notification
        String rawNotificationList = mPrefs.getString(LIST_KEY, null);
        if (rawNotificationList == null) {
            mNotificationList = new LinkedList<>();
        } else {
            mNotificationList = getNotificationList();
        }
    }

    private void setNotificationListAsString() {
        JSONArray jsonArray = new JSONArray();
        for (NTNotification obj : mNotificationList) {
            jsonArray.put(obj.getJsonObject());
        }

        // The whole array is rewritten on every change; apply writes it to disk in the background.
        mPrefs.edit().putString(LIST_KEY, jsonArray.toString()).apply();
    }

    private LinkedList<NTNotification> getNotificationList() {
        String rawList = mPrefs.getString(LIST_KEY, null);
        if (rawList == null) {
            return new LinkedList<>();
        }

        try {
            JSONArray jArray = new JSONArray(rawList);
            LinkedList<NTNotification> returnList = new LinkedList<>();
            for (int i = 0; i < jArray.length(); i++) {
                returnList.add(NTNotification.FromJSON(jArray.getJSONObject(i)));
            }

            return returnList;
        } catch (JSONException e) {
            Debug.Error(mTag, String.format(Locale.ENGLISH, "getNotificationList failed: %s", e.getMessage()));
            return new LinkedList<>();
        }
    }

    public void addSchedule(NTNotification notification) {
        synchronized (mNotificationList) {
            mNotificationList.add(notification);
            // Inside the lock the steps are record, hand to the scheduler, then persist; a
            // scheduler failure is only logged, so the entry stays listed.
            setSchedule(notification);
            setNotificationListAsString();
        }
    }

    public void removeScheduleForSystemId(int notiId) {
        synchronized (mNotificationList) {
            Debug.Log(mTag, "removeScheduleForSystemId : " + notiId);

            ListIterator<NTNotification> iter = mNotificationList.listIterator();

            while (iter.hasNext()) {
                NTNotification ntn = iter.next();

                // Every entry with this id is removed, not just the first, and an entry is removed
                // even when its cancel fails.
                if (ntn.getSystemId() == notiId) {
                    try {
                        mScheduler.cancelSchedule(ntn);
                    } catch (JSONException e) {
                        Debug.Error(mTag, String.format(Locale.ENGLISH, "systemId cancelSchedule failed: %s", e.getMessage()));
                    }
                    iter.remove();
                }
            }

            setNotificationListAsString();
        }
    }

    public int removeScheduleForScheduleTag(String scheduleTag) {
        int removeCount = 0;

        synchronized (mNotificationList) {
            ListIterator<NTNotification> iter = mNotificationList.listIterator();

            while (iter.hasNext()) {
                NTNotification ntn = iter.next();

                // Entries without a tag never match, so a null argument matches nothing.
                if (ntn.getScheduleTag() == null) {
                    continue;
                }

                if (ntn.getScheduleTag().equals(scheduleTag)) {
                    try {
                        mScheduler.cancelSchedule(ntn);
                    } catch (JSONException e) {
                        Debug.Error(mTag, String.format(Locale.ENGLISH, "scheduleTag cancelSchedule failed: %s", e.getMessage()));
                    }

                    ++removeCount;
                    iter.remove();
                }
            }

            setNotificationListAsString();
        }

        return removeCount;
    }

    /**
     * Returns the number removed: three pending entries give 3, and an empty list gives 0.
     */
    public int removeAllSchedule() {
        int removeCount = 0;

        synchronized (mNotificationList) {
            ListIterator<NTNotification> iter = mNotificationList.listIterator();

            while (iter.hasNext()) {
                NTNotification ntn = iter.next();

                try {
                    mScheduler.cancelSchedule(ntn);
                } catch (JSONException e) {
                    Debug.Error(mTag, String.format(Locale.ENGLISH, "removeAllSchedule failed: %s", e.getMessage()));
                }

                ++removeCount;
                iter.remove();
            }

            setNotificationListAsString();
        }

        return removeCount;
    }

    private void setSchedule(NTNotification notification) {
        try {
            // Logs the seconds left: a trigger 2500 ms ahead prints 2.5.
            Debug.Log(mTag, "remain time : " + (float) (notification.getTriggerTime() - System.currentTimeMillis()) * 0.001f);
            mScheduler.setSchedule(notification);
        } catch (JSONException e) {
            Debug.Error(mTag, String.format(Locale.ENGLISH, "setSchedule failed: %s", e.getMessage()));
        }
    }
}
