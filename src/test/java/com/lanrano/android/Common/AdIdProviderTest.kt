/*
 * Checks AdIdProvider's device ids under Robolectric. The Android id is read from Secure settings
 * and no advertising id is available. The app set id arrives through a callback as JSON holding a
 * scope and a non-empty id.
 */
package com.lanrano.android.Common

import android.os.Looper
import android.provider.Settings
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdIdProviderTest {
    @Test
    fun deviceIdsAreRead() {
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
        // Stays null until the callback runs. The wait below polls up to 500 times, 10 ms apart,
        // for about five seconds at most.
        var result: Pair<Boolean, String>? = null

        AdIdProvider.fetchAppSetId(object : AppSetIdCallback {
            override fun onResult(success: Boolean, message: String) { result = success to message }
        })
        // AppSet answers from its own background thread, then on the main looper
        repeat(500) { if (result == null) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }

        // Robolectric provides no advertising id here, so null is expected.
        assertNull(AdIdProvider.getGAID())
        assertEquals("a1b2c3", AdIdProvider.getAndroidId())
        assertEquals(true, result!!.first)
        val json = JSONObject(result!!.second)
        assertEquals(1, json.getInt("scope"))
        assertTrue(json.getString("id").isNotEmpty())
    }
}
