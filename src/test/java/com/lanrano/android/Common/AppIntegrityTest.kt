/*
 * Checks AppIntegrity's report strings: root and emulator labels, build and ADB type, install
 * source, signature digest and the Play Integrity token request. Each test sets device state
 * through Robolectric shadows, settings and the package manager, then reads labels back. Private
 * detection methods and fields are reached by name through reflection, so renaming them breaks
 * these tests.
 */
package com.lanrano.android.Common

import android.content.pm.Signature
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityToken
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class AppIntegrityTest {
    /**
     * Field initializers run in order for each test instance, so the activity exists before
     * AppIntegrity is fetched on the next line.
     */
    private val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    private val integrity = AppIntegrity.getInstance()

    @Test
    fun integrityReportDescribesTheDevice() {
        val root = integrity.getRootCheckResult()
        val emulator = integrity.getEmulatorName()
        // The label is NOT_ROOTED or ROOTED_ with upper-case words, then _SCORE_ and digits. The
        // label itself is the failure message, so a mismatch shows it.
        assertTrue(root, Regex("(NOT_ROOTED|ROOTED_[A-Z_]+)_SCORE_\\d+").matches(root))
        // The boolean checks must agree with the label prefixes: ROOTED for isRooted and EMUL_ for
        // isEmulator.
        assertEquals(integrity.isRooted(), root.startsWith("ROOTED"))
        assertEquals(integrity.isEmulator(), emulator.startsWith("EMUL_"))
        // With Robolectric's default settings, neither a debug build nor ADB is reported.
        assertEquals("Debug_false_ADB_false", integrity.getBuildTypeWithAdbEnabled())
        // With no installer recorded, the source is SIDELOADED.
        assertEquals("SIDELOADED", integrity.getInstallSource())
        assertEquals("Error_9", integrity.getGooglePlayServicesAvailability())
    }

    /**
     * Calls a private method with no arguments, by name, and returns its result.
     */
    private fun probe(name: String) = AppIntegrity::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(integrity)

    @Test
    fun aMissingRadioOrThePlaceholderMacAloneIsNoEmulatorSign() {
        // A missing radio version alone yields NOT_EMULATOR.
        ShadowBuild.setRadioVersion(null)
        assertEquals("NOT_EMULATOR", probe("getEmulatorNameByBuildProperties"))
        // After this fingerprint is set, the same missing radio yields NO_RADIO_EMULATOR, so the
        // fingerprint decides whether a missing radio counts.
        ShadowBuild.setFingerprint("google/sdk_x86/generic_x86:9/PSR1/1:userdebug/test-keys")
        assertEquals("NO_RADIO_EMULATOR", probe("getEmulatorNameByBuildProperties"))
        val wifi = ShadowWifiInfo.newInstance()
        // The shadow stores this WifiInfo object, so the MAC changes made below are the ones the
        // detection reads.
        shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        shadowOf(wifi).setMacAddress("02:00:00:00:00:00")
        // The placeholder address gives false, and the other address gives true.
        assertEquals(false, probe("detectEmulatorByMacAddress"))
        shadowOf(wifi).setMacAddress("08:00:27:12:34:56")
        assertEquals(true, probe("detectEmulatorByMacAddress"))
    }

    @Test
    fun signatureAdbAndInstallerAreMapped() {
        val pm = activity.packageManager
        val info = pm.getPackageInfo(activity.packageName, 0)
        // Replaces the package's signatures with one single-byte signature. Reinstalling the
        // package info makes the package manager return it.
        info.signatures = arrayOf(Signature("01"))
        shadowOf(pm).installPackage(info)
        // The expected digest is written as 64 hex digits, cut into pairs and joined with
        // underscores after VALID_. For example, "ABCD" becomes "AB_CD".
        assertEquals("VALID_" + "4BF5122F344554C53BDE2EBB8CD2B7E3D1600AD631C385A5D7CCE23C7785459A".chunked(2).joinToString("_"), integrity.getAppSignature())
        // A device answers Secure reads of adb_enabled from Global; Robolectric keeps them apart
        Settings.Global.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Both stores are set, so the result does not depend on which one the code reads.
        Settings.Secure.putInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 1)
        // Only the ADB half changes, and the debug half stays false.
        assertEquals("Debug_false_ADB_true", integrity.getBuildTypeWithAdbEnabled())
        mapOf("com.android.vending" to "GOOGLE_PLAY_STORE", "com.sec.android.app.samsungapps" to "SAMSUNG_GALAXY_STORE", "com.example.store" to "OTHER_com_example_store").forEach { (installer, label) ->
            shadowOf(pm).setInstallSourceInfo(activity.packageName, installer, installer)
            assertEquals(label, integrity.getInstallSource())
        }
    }

    @Test
    fun playIntegrityTokenIsRequestedWithTheHash() {
        val provider = mock(StandardIntegrityTokenProvider::class.java)
        val token = mock(StandardIntegrityToken::class.java)
        `when`(token.token()).thenReturn("token-1")
        // Consecutive answers: the first request gets a finished task holding the token, and the
        // second gets a failed task.
        `when`(provider.request(any())).thenReturn(Tasks.forResult(token), Tasks.forException(IllegalStateException("no")))
        val results = mutableListOf<String>()
        val callback = object : PlayIntegrityCallback {
            override fun onResult(success: Boolean, statusCode: Int, message: String) { results += "$success $statusCode $message" }
        }
        // The provider is installed and the ready flag set by reflection, so requests go to the
        // mock instead of waiting for the integrity setup.
        val ready = AppIntegrity::class.java.getDeclaredField("isGoogleIntegrityReady").apply { isAccessible = true }
        AppIntegrity::class.java.getDeclaredField("integrityTokenProvider").apply { isAccessible = true }.set(integrity, provider)
        ready.set(integrity, true)
        // The finally block clears the ready flag even if a request throws, so it does not stay
        // set on the instance.
        try {
            integrity.requestPlayIntegrity(1234L, callback, "hash-1")
            integrity.requestPlayIntegrity(1234L, callback, null)
            // Task results are delivered through the main looper, so idling runs both callbacks.
            shadowOf(Looper.getMainLooper()).idle()
        } finally {
            ready.set(integrity, false)
        }
        val sent = ArgumentCaptor.forClass(StandardIntegrityTokenRequest::class.java)
        // Both calls reach the provider, including the one with a null hash, and each passes its
        // hash unchanged.
        verify(provider, times(2)).request(sent.capture())
        assertEquals(listOf("hash-1", null), sent.allValues.map { it.requestHash() })
        // Success reports status 0 with the token. Failure reports -200 with a message built from
        // the exception's text.
        assertEquals(listOf("true 0 token-1", "false -200 requestIntegrityToken task failed with error: no"), results)
    }
}
