/*
 * Robolectric tests that drive PermissionsActivity from a Unity host activity, answer its
 * permission request with chosen results, and check the one message it sends to the receiver
 * "Receiver" as OnGrantPermission, whose data.grant is "all", "some" or "none". The helper ask
 * does the whole round trip: it starts a host, sets the receiver, launches the activity through
 * startActivity, optionally confirms the custom dialog, then delivers the results and reads back
 * the grant.
 */
package com.lanrano.android.CommonAPI.unity

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import com.lanrano.android.Common.Platform.PlatformManager
import com.unity3d.player.UnityPlayer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {
    private val perms = arrayOf(CAMERA, RECORD_AUDIO)

    /**
     * Results are matched to perms by position, so each value is the answer for CAMERA then
     * RECORD_AUDIO; passing none at all is allowed and still yields a report.
     */
    private fun ask(customUI: Boolean, vararg results: Int): String {
        val main = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        PlatformManager.setUnityReceiver("Receiver")
        // ask is called several times in one test, so clearing here lets single() below see only
        // the message from this round trip.
        UnityPlayer.sentMessages.clear()
        PermissionsActivity.startActivity(main, perms, customUI)
        // The activity is built from the intent the host recorded as started, so it receives
        // exactly the extras startActivity put there.
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        if (customUI) {
            // With the custom UI, no permission request is made until the dialog is confirmed; the
            // dialog lists the permission names as its items.
            assertNull(shadowOf(activity).lastRequestedPermission)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertArrayEquals(perms, shadowOf(dialog).items.map { it.toString() }.toTypedArray())
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // Work posted by the click runs only when the main looper is idled, so the request
            // check below would otherwise see nothing.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertArrayEquals(perms, shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.onRequestPermissionsResult(0, perms, results)
        // Answering the request finishes the activity, and the report must already have been sent
        // by then.
        assertTrue(activity.isFinishing)
        val (receiver, method, json) = UnityPlayer.sentMessages.single()
        assertEquals("Receiver/OnGrantPermission", "$receiver/$method")
        return JSONObject(json).getJSONObject("data").getString("grant")
    }

    @Test
    fun requestSendsGrantAllSomeOrNone() {
        assertEquals("all", ask(false, PERMISSION_GRANTED, PERMISSION_GRANTED))
        assertEquals("some", ask(false, PERMISSION_DENIED, PERMISSION_GRANTED))
        assertEquals("none", ask(false, PERMISSION_DENIED, PERMISSION_DENIED))
        // An empty results array, as when a request is cancelled, is reported as "none".
        assertEquals("none", ask(false))
        // None of the four calls with customUI false showed a dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun permissionViewShowsFirstThenRequests() {
        // One granted and one denied gives "some", the same as without the dialog.
        assertEquals("some", ask(true, PERMISSION_GRANTED, PERMISSION_DENIED))
    }
}
