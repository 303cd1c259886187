/*
 * Immutable value holding one local notification: its channel, numeric system id, schedule tag,
 * text, optional icon, sound and title, and its trigger time in epoch milliseconds. FromJSON and
 * getJsonObject convert to and from the JSON form that the schedule list stores in preferences and
 * that the alarm and job extras carry, using the same keys in both directions.
 */
package com.lanrano.android.PushAPI;

import com.lanrano.android.Common.Debug;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class NTNotification {
    private static final String mTag = "PushAPI:NTNotification";

    private final String mChannelId;
    /**
     * Serves as the Android notification id, as the PendingIntent request code and as the key for
     * removing a schedule.
     */
    private final int mSystemId;
    private final String mScheduleTag;
    private final String mMessage;
    private final String mIconName;
    private final String mSoundName;
    private final String mTitle;
    private final long mTriggerTime;

    /**
     * channelId, systemId, scheduleTag, message and triggerTime are required and throw
     * JSONException when absent; icon, sound and title fall back to null.
     */
    public static NTNotification FromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }

        String channelId = jsonObject.getString("channelId");
        int systemId = jsonObject.getInt("systemId");
        String scheduleTag = jsonObject.getString("scheduleTag");
        String message = jsonObject.getString("message");
        String iconName = jsonObject.optString("icon", null);
        String soundName = jsonObject.optString("sound", null);
        String title = jsonObject.optString("title", null);
        long triggerTime = jsonObject.getLong("triggerTime");

        return new NTNotification(channelId, systemId, scheduleTag, triggerTime, title, message, iconName, soundName);
    }

    public NTNotification(String channelId, int systemId, String scheduleTag, long triggerTime,
                          String title, String message, String iconName, String soundName) {
        mChannelId = channelId;
        mSystemId = systemId;
        mScheduleTag = scheduleTag;
        mTriggerTime = triggerTime;
        mTitle = title;
        mMessage = message;
        mIconName = iconName;
        mSoundName = soundName;
    }

    public String getChannelId() {
        return mChannelId;
    }

    public int getSystemId() {
        return mSystemId;
    }

    public String getScheduleTag() {
        return mScheduleTag;
    }

    public String getIconName() {
        return mIconName;
    }

    public String getSoundName() {
        return mSoundName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * The primitive field is boxed to Long on return.
     */
    public Long getTriggerTime() {
        return mTriggerTime;
    }

    /**
     * put drops a key whose value is null, so an absent title, icon or sound reads back as null
     * through FromJSON.
     */
    public JSONObject getJsonObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("channelId", mChannelId);
            obj.put("systemId", mSystemId);
            obj.put("scheduleTag", mScheduleTag);
            obj.put("title", mTitle);
            obj.put("message", mMessage);
            obj.put("icon", mIconName);
            obj.put("sound", mSoundName);
            obj.put("triggerTime", mTriggerTime);
        } catch (JSONException e) {
            Debug.Error(mTag, String.format(Locale.ENGLISH, "getJsonObject failed: %s", e.getMessage()));
        }
        return obj;
    }
}
