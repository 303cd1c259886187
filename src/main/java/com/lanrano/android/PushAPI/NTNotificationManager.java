/*
 * Builds and posts Android notifications for the push module and creates their channels.
 * makeForMessage stamps a new notification with the next id from a counter kept in preferences and
 * with a trigger time. send checks PushManager's availability, then makeNotificationBuilder and
 * makeNotification assemble the builder (launch intent, icon, title, sound, big-text style), and
 * notify posts it under the notification's system id. Icon, sound, title and channel name are
 * found by resource name, each with a fallback when the lookup finds nothing.
 */
package com.lanrano.android.PushAPI;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.Common.Platform.PlatformManager;

import java.util.Locale;
import java.util.StringTokenizer;

public class NTNotificationManager {
    private static final String mTag = "PushAPI:NTNotificationManager";
    private static final String PREFERENCE_NAME = "noti_manager_pref";
    private static final String PREFERENCE_LAST_NOTI_ID = "last_noti_id";

    public static NTNotification makeForMessage(String channelId, String scheduleTag,
                                                float delaySeconds, String title, String message,
                                                String iconName, String soundName) {
        int systemId = getNotificationSystemId();
        // The delay is in seconds as a float; 1.5 adds 1500 ms to the current time, and any
        // fraction of a millisecond is cut off.
        long triggerTime = System.currentTimeMillis() + (long) (delaySeconds * 1000f);
        return new NTNotification(channelId, systemId, scheduleTag, triggerTime, title, message,
                iconName, soundName);
    }

    public static void send(Context context, NTNotification notification) {
        // When notifications are unavailable, the call is dropped without a log.
        if (PushManager.NotificationAvailable(context)) {
            NotificationCompat.Builder builder = makeNotificationBuilder(context, notification);

            if (builder != null) {
                notify(context, notification, builder);
            } else {
                Debug.Error(mTag, "builder is null. send failed");
            }
        }
    }

    /**
     * A null builder from makeNotification, or a null message, throws inside the try and ends in
     * the catch, so callers get null rather than an exception.
     */
    public static NotificationCompat.Builder makeNotificationBuilder(Context context, NTNotification notification) {
        try {
            NotificationCompat.Builder builder = makeNotification(context, notification);
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(notification.getMessage());

            // the first line of the message becomes the ticker
            StringTokenizer st = new StringTokenizer(notification.getMessage(), "\n");
            // Only the first token sets the ticker, and later tokens are read and ignored; for
            // "Sale\nToday only" the ticker is "Sale".
            int cnt = 1;
            while (st.hasMoreElements()) {
                String str = st.nextElement().toString();
                if (cnt == 1) {
                    builder.setTicker(str);
                    cnt = 0;
                }
            }

            builder.setStyle(bigTextStyle);
            return builder;
        } catch (Exception e) {
            Debug.Error(mTag, String.format(Locale.ENGLISH, "makeNotificationBuilder failed: %s", e.getMessage()));
            return null;
        }
    }

    private static void notify(Context context, NTNotification notification, NotificationCompat.Builder builder) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Posting with an id that is already on screen replaces that notification.
        notificationManager.notify(notification.getSystemId(), builder.build());
    }

    private static NotificationCompat.Builder makeNotification(Context context, NTNotification notification) {
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the launch activity instead of
        // stacking a new one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Using the system id as the request code gives each notification its own PendingIntent;
        // FLAG_UPDATE_CURRENT refreshes its extras when an id is reused.
        int requestCode = notification.getSystemId();
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                requestCode, notificationIntent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        int iconResId = getIconResourceId(context, notification.getIconName());
        // Zero means no icon was found; a notification cannot be posted without a small icon, so
        // the builder is abandoned.
        if (iconResId == 0) {
            Debug.Error(mTag, "makeNotification failed. return null. ");
            return null;
        }

        // The timestamp shown is the scheduled trigger time, not the time of posting.
        return new NotificationCompat.Builder(context, notification.getChannelId())
                .setSmallIcon(iconResId)
                .setContentTitle(getTitle(context, notification.getTitle()))
                .setContentText(notification.getMessage())
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setSound(getSoundUri(context, notification.getSoundName()))
                .setContentIntent(contentIntent)
                .setWhen(notification.getTriggerTime());
    }

    private static int getIconResourceId(Context context, String iconName) {
        Debug.Log(mTag, "icon name : " + iconName);
        int iconResId;
        Resources res = context.getResources();
        if (iconName == null) {
            Debug.Log(mTag, "iconName is null. Use default icon.");
            iconResId = getDefaultIconId(res, context.getPackageName());
            Debug.Log(mTag, String.format(Locale.ENGLISH, "default iconResId: %d", iconResId));
        } else {
            // A named icon must be a drawable resource; a name that matches nothing yields 0, and
            // no default is tried.
            iconResId = res.getIdentifier(iconName, "drawable", context.getPackageName());
        }

        return iconResId;
    }

    /**
     * Tries four mipmap names in order and returns the first one found; it returns 0 only when all
     * four are missing.
     */
    private static int getDefaultIconId(Resources res, String packageName) {
        // 1. ic_launcher_foreground
        int iconResId = res.getIdentifier("ic_launcher_foreground", "mipmap", packageName);
        if (iconResId != 0) {
            return iconResId;
        } else {
            Debug.Log(mTag, "ic_launcher_foreground is null. Find another icon instead.");
        }

        // 2. app_icon
        iconResId = res.getIdentifier("app_icon", "mipmap", packageName);
        if (iconResId != 0) {
            return iconResId;
        } else {
            Debug.Log(mTag, "app_icon is null. Find another icon instead.");
        }

        // 3. app_icon_round
        iconResId = res.getIdentifier("app_icon_round", "mipmap", packageName);
        if (iconResId != 0) {
            return iconResId;
        } else {
            Debug.Log(mTag, "app_icon_round is null. Find another icon instead.");
        }

        // 4. ic_launcher_background
        iconResId = res.getIdentifier("ic_launcher_background", "mipmap", packageName);
        if (iconResId == 0) {
            Debug.Error(mTag, "Failed to find the default icon. getDefaultIconId returned 0.");
        }

        return iconResId;
    }

    private static Uri getSoundUri(Context context, String soundName) {
        Debug.Log(mTag, "sound name : " + soundName);
        Uri soundUri;
        Resources res = context.getResources();
        if (soundName == null) {
            Debug.Log(mTag, "soundName is null. Use default sound.");
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            int soundResId = res.getIdentifier(soundName, "raw", context.getPackageName());
            if (soundResId != 0) {
                // Builds an android.resource URI from the package name and numeric resource id,
                // the form a raw sound needs to be played.
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundResId);
                Debug.Log(mTag, String.format(Locale.ENGLISH, "soundResId: %d", soundResId));
            } else {
                Debug.Error(mTag, "soundResId is zero. Use default sound.");
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        }

        return soundUri;
    }

    /**
     * Needs PlatformManager.getMainActivity to return an activity. A stored 5 yields 6, and the
     * first call ever yields 1; reaching Integer.MAX_VALUE wraps to 0, so ids repeat after the
     * wrap.
     */
    private static int getNotificationSystemId() {
        Activity activity = PlatformManager.getMainActivity();
        SharedPreferences prefs = activity.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        int lastId = prefs.getInt(PREFERENCE_LAST_NOTI_ID, 0) + 1;

        if (lastId == Integer.MAX_VALUE) {
            lastId = 0;
        }

        prefs.edit().putInt(PREFERENCE_LAST_NOTI_ID, lastId).apply();
        return lastId;
    }

    private static String getTitle(Context context, String title) {
        if (title == null || title.isEmpty()) {
            // A null or empty title falls back to the app_name string resource.
            return context.getString(context.getResources().getIdentifier("app_name", "string", context.getPackageName()));
        }

        return title;
    }

    private static String getChannelName(Context context, String channelId) {
        if (context == null || channelId == null) {
            return "NOTIFICATION";
        }

        Resources res = context.getResources();
        if (!channelId.isEmpty()) {
            // Channel id "event" looks up the string resource "channel_event"; with no such
            // resource, or a null or empty id, the name is "NOTIFICATION".
            int channelNameResId = res.getIdentifier("channel_" + channelId, "string", context.getPackageName());
            if (channelNameResId != 0) {
                return res.getString(channelNameResId);
            }
        }

        return "NOTIFICATION";
    }

    public static void createChannel(Context context, String channelId, String soundName) {
        NotificationManager notiManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationChannel existingChannel = notiManager.getNotificationChannel(channelId);

        // An existing channel is left untouched, so a different soundName passed later has no
        // effect on it; Android fixes a channel's sound once the channel is created.
        if (existingChannel != null) {
            Debug.Log(mTag, String.format(Locale.ENGLISH, "The channel ID %s already exists, so do not create a new channel.", channelId));
            return;
        }

        String channelName = getChannelName(context, channelId);
        NotificationChannel notiChannel = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_HIGH);

        // Marking the audio as notification sonification lets the system play the channel sound as
        // a notification.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        notiChannel.setSound(getSoundUri(context, soundName), attributes);
        notiManager.createNotificationChannel(notiChannel);
        Debug.Log(mTag, String.format(Locale.ENGLISH, "Create a channel with the channel ID: %s", channelId));
    }
}
