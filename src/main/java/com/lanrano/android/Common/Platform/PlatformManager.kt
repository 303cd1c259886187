/*
 * Reaches Unity's main activity and sends messages to the Unity receiver that Unity's side names
 * at start through setUnityReceiver. Until a receiver is named, messages are only logged.
 */
package com.lanrano.android.Common.Platform

import android.app.Activity
import com.lanrano.android.Common.Debug
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

object PlatformManager {
    private var mMessageSender: UnityMessageSender? = null

    @JvmStatic
    fun setUnityReceiver(receiver: String) {
        mMessageSender = UnityMessageSender(receiver)
    }

    @JvmStatic
    fun getMainActivity(): Activity = UnityPlayer.currentActivity

    @JvmStatic
    fun invokeMethod(method: String, message: JSONObject) {
        mMessageSender?.invokeMethod(method, message) ?: Debug.Error("PlatformManager", "No Unity receiver for $method")
    }
}
