/*
 * Forwards JSON payloads as strings to a method on the Unity object named by receiver, logging
 * each message before sending it.
 */
package com.lanrano.android.Common.Platform

import com.lanrano.android.Common.Debug
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

class UnityMessageSender(private val receiver: String) : IMethodInvoker {
    override fun invokeMethod(method: String, jsonMessage: JSONObject)
    {
        Debug.Log("UnityMessageSender", "$receiver  -  $method()  :  $jsonMessage")
        UnityPlayer.UnitySendMessage(receiver, method, jsonMessage.toString())
    }
}
