/*
 * Turns each incoming Firebase data message into an immediate local notification, taking its text
 * from the "message" key and its channel, icon and sound from PushManager.
 */
package com.lanrano.android.PushAPI;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanrano.android.Common.Debug;

import java.util.Locale;
import java.util.Map;

public class FCMService extends FirebaseMessagingService {
    private static final String mTag = "PushAPI:FCMService";

    /**
     * Token refreshes are received but not stored or forwarded.
     */
    @Override
    public void onNewToken(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Debug.Log(mTag, "From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();

        if (!data.isEmpty()) {
            Debug.Log(mTag, String.format(Locale.ENGLISH, "Message data payload: %s", remoteMessage.getData()));
            String msg = getMessage(data.get("message"));
            // A delay of zero makes the trigger time now; the schedule tag and title are null, so
            // the title falls back to the app name.
            NTNotification notification = NTNotificationManager.makeForMessage(PushManager.getChannelId(), null,0, null, msg, PushManager.getCustomIconName(), PushManager.getCustomSoundName());
            NTNotificationManager.send(this, notification);
        } else {
            Debug.Error(mTag, "RemoteMessage is empty");
        }
    }

    /**
     * Null and empty payload text both become "No message", so the notification always has body
     * text.
     */
    private String getMessage(String msg) {
        if (msg == null) {
            return "No message";
        } else if (msg.isEmpty()) {
            return "No message";
        } else {
            return msg;
        }
    }
}
