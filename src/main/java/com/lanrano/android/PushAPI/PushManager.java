package com.lanrano.android.PushAPI;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.lanrano.android.Common.Platform.PlatformManager;

/**
 * Push settings that Unity gives at start: the notification channel, the custom icon and sound
 * names, and whether local notifications are scheduled with alarms instead of jobs.
 */
public class PushManager {
    private static String mChannelId;
    private static String mCustomIconName;
    private static String mCustomSoundName;

    /**
     * Keeps the settings and creates the channel. A null icon or sound name keeps the default.
     */
    public static void Init(String channelId, String customIconName, String customSoundName) {
        mChannelId = channelId;
        mCustomIconName = customIconName;
        mCustomSoundName = customSoundName;
        NTNotificationManager.createChannel(PlatformManager.getMainActivity(), channelId, customSoundName);
    }

    /**
     * Read once by NotificationScheduleManager when it is first made, so it is set before that.
     */
    public static void SetUseAlarmManagerForLocalNotifications(boolean useAlarm) {
        PlatformManager.getMainActivity().getSharedPreferences("push_pref", Context.MODE_PRIVATE).edit()
                .putBoolean("useAlarmManagerForLocalNotifications", useAlarm).apply();
    }

    public static String getChannelId() {
        return mChannelId;
    }

    public static String getCustomIconName() {
        return mCustomIconName;
    }

    public static String getCustomSoundName() {
        return mCustomSoundName;
    }

    public static boolean NotificationAvailable(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
