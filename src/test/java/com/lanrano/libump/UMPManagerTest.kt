/*
 * Tests UMPManager, which wraps the Google UMP consent SDK: requestConsentInfoUpdate sends the
 * consent status as a Unity message to the given object and method, and helper methods read IAB
 * TCF and GPP strings from default SharedPreferences. Before each test the recorded Unity
 * messages, the SDK's consent information and UMPManager's cached consentInformation field are
 * cleared, so status starts unknown.
 */
package com.lanrano.libump

import android.preference.PreferenceManager
import com.google.android.ump.UserMessagingPlatform
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UMPManagerTest {
    private val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()

    @Before
    fun clean() {
        UnityPlayer.sentMessages.clear()
        UserMessagingPlatform.getConsentInformation(activity).reset()
        UMPManager::class.java.getDeclaredField("consentInformation").apply { isAccessible = true }.set(null, null)
    }

    /**
     * commit writes synchronously, so the next read already sees the value.
     */
    private fun prefs(key: String, value: String?) = PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(key, value).commit()

    @Test
    fun consentFlowShowsTheNeededFormAndSendsTheStatus() {
        // No consent information has been fetched yet, so the status is -1.
        assertEquals(-1, UMPManager.getConsentStatus())
        // The static mock calls the real SDK while recording its static calls, and use closes it
        // at the end of the block.
        Mockito.mockStatic(UserMessagingPlatform::class.java, Mockito.CALLS_REAL_METHODS).use { ump ->
            UMPManager.requestConsentInfoUpdate("Consent", "OnStatus", false, false)
            // With both flags false the consent form is loaded.
            ump.verify { UserMessagingPlatform.loadConsentForm(any(), any(), any()) }
            UMPManager.requestConsentInfoUpdate("Consent", "OnStatus", true, true)
            // With both flags true the privacy options form is shown.
            ump.verify { UserMessagingPlatform.showPrivacyOptionsForm(any(), any()) }
            UMPManager.requestConsentInfoUpdate("Consent", "OnStatus", false, false)
            // A third request with both flags false loads no form again, so each form was used
            // exactly once.
            ump.verify({ UserMessagingPlatform.loadConsentForm(any(), any(), any()) }, Mockito.times(1))
            ump.verify({ UserMessagingPlatform.showPrivacyOptionsForm(any(), any()) }, Mockito.times(1))
        }
        assertEquals(3, UnityPlayer.sentMessages.size)
        // All three requests sent the same status string "3" to the given object and method.
        UnityPlayer.sentMessages.forEach { assertArrayEquals(arrayOf("Consent", "OnStatus", "3"), it) }
        assertEquals(3, UMPManager.getConsentStatus())
        UMPManager.reset()
        // reset drops the stored status to 0.
        assertEquals(0, UMPManager.getConsentStatus())
    }

    @Test
    fun consentStringsComeFromDefaultPreferences() {
        // With neither string stored, the GDPR check is false and the US check is 0.
        assertEquals(false, UMPManager.umpGdprIsPersonalizedConsentGranted())
        assertEquals(0, UMPManager.umpUsIsPersonalizedConsentGranted())
        prefs("IABTCF_PurposeConsents", "1011")
        prefs("IABGPP_HDR_GppString", "DBABL~BVQqAAAAAg")
        // The purpose string "1011" yields true and the stored GPP string yields 2.
        assertEquals(true, UMPManager.umpGdprIsPersonalizedConsentGranted())
        assertEquals(2, UMPManager.umpUsIsPersonalizedConsentGranted())
    }

    @Test
    fun personalizationNeedsEveryAdPurposeAndKnownGppStrings() {
        listOf("0111", "1000").forEach { purposes ->
            prefs("IABTCF_PurposeConsents", purposes)
            // "0111" and "1000" both yield false, while "1011" above yields true.
            assertEquals(purposes, false, UMPManager.umpGdprIsPersonalizedConsentGranted())
        }
        mapOf("DBABL~BVQVAAAAAg" to 3, "DBABL~BAAAAAAAAg" to 1, "DBABL~XYZ" to 1, "" to 0).forEach { (gpp, code) ->
            prefs("IABGPP_HDR_GppString", gpp)
            // These GPP strings give 3, 1 and 1, and an empty string gives 0, the same as no
            // string at all.
            assertEquals(gpp, code, UMPManager.umpUsIsPersonalizedConsentGranted())
        }
    }
}
