/*
 * Checks that FirebaseAnalyticsManager forwards events and the user id to FirebaseAnalytics by
 * putting a Mockito mock into its static mFirebaseAnalytics field and setting isInstanceAcquired
 * to true before each test, then verifying the calls on the mock. The After hook clears the flag
 * again. sendEventUsingDictionary turns a JSONObject into the Bundle passed to logEvent, which the
 * tests capture to check its keys and value types.
 */
package com.lanrano.android.libfirebaseanalytics

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.eq
import org.mockito.ArgumentMatchers.isNull
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirebaseAnalyticsManagerTest {
    private val firebase = mock(FirebaseAnalytics::class.java)

    init {
        Robolectric.buildActivity(UnityPlayerActivity::class.java).setup()
        field("mFirebaseAnalytics").set(null, firebase)
        field("isInstanceAcquired").set(null, true)
    }

    @After
    fun release() = field("isInstanceAcquired").set(null, false)

    private fun field(name: String) = FirebaseAnalyticsManager::class.java.getDeclaredField(name).apply { isAccessible = true }

    /**
     * Captures the Bundle logged with the given event name; verify fails unless that event was
     * logged exactly once.
     */
    private fun sentBundle(event: String): Bundle {
        val bundle = ArgumentCaptor.forClass(Bundle::class.java)
        verify(firebase).logEvent(eq(event), bundle.capture())
        return bundle.value
    }

    @Test
    fun eventsAndUserIdReachFirebase() {
        FirebaseAnalyticsManager.sendEventNameOnly("tutorial_begin")
        FirebaseAnalyticsManager.sendEventUsingDictionary("stage_clear", JSONObject("""{"stage":"forest"}"""))
        FirebaseAnalyticsManager.setUserId("user-42")

        // An event with no parameters is logged with a null Bundle.
        verify(firebase).logEvent(eq("tutorial_begin"), isNull())
        assertEquals("forest", sentBundle("stage_clear").getString("stage"))
        verify(firebase).setUserId("user-42")
    }

    @Test
    fun dictionaryKeepsOnlyStringAndNumberValues() {
        FirebaseAnalyticsManager.sendEventUsingDictionary("purchase", JSONObject("""{"level":3,"gold":10000000000,"price":1.5,"vip":true,"item":{"id":1}}"""))

        val bundle = sentBundle("purchase")
        // Whole numbers arrive as Long, both 3 and 10000000000, which is beyond the Int range.
        assertEquals(3L, bundle.get("level"))
        assertEquals(10000000000L, bundle.get("gold"))
        assertEquals(1.5, bundle.get("price"))
        // The boolean and the nested object are dropped, so only the three numeric keys remain.
        assertEquals(setOf("level", "gold", "price"), bundle.keySet())
    }
}
