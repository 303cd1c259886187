/*
 * Checks that PlatformManager.invokeMethod, once a receiver is named, hands Unity the receiver
 * name, the method name and the JSON text, in that order.
 */
package com.lanrano.android.Common.Platform

import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlatformManagerTest {
    @Test
    fun invokeMethodReachesTheUnityReceiver() {
        // Cleared first so that last() is this test's message and not one left by another test.
        UnityPlayer.sentMessages.clear()
        PlatformManager.setUnityReceiver("PluginReceiver")

        PlatformManager.invokeMethod("OnGrantPermission", JSONObject().put("success", "true"))

        assertArrayEquals(arrayOf("PluginReceiver", "OnGrantPermission", "{\"success\":\"true\"}"), UnityPlayer.sentMessages.last())
    }
}
