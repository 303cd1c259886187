/*
 * Robolectric tests for the push path: FCM data messages, local notifications scheduled through
 * NotificationScheduleManager as JobScheduler jobs or AlarmManager alarms, cancellation, and
 * channel and icon handling. Each test builds a fresh UnityPlayerActivity, drops the manager
 * singleton and initialises PushManager with channel "ch". Pending schedules are persisted as JSON
 * in "push_pref" under LOCAL_NOTIFICATION_HISTORY, and tests read that entry to check it empties
 * after a notification fires or is cancelled; newProcess drops the singleton so the next instance
 * must rebuild its state from storage.
 */
package com.lanrano.android.PushAPI

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.google.firebase.messaging.RemoteMessage
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private lateinit var act: Activity
    /**
     * Getters rather than fields, because act is only assigned in setUp.
     */
    private val nm get() = act.getSystemService(NotificationManager::class.java)
    private val jobs get() = act.getSystemService(JobScheduler::class.java)
    private val alarms get() = shadowOf(act.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        act = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // The singleton is static, so without this a test would reuse the previous test's instance
        // and its list.
        newProcess()
        PushManager.Init("ch", null, null)
    }

    private fun newProcess() = NotificationScheduleManager::class.java.getDeclaredField("mInstance")
        .apply { isAccessible = true }.set(null, null)

    private fun manager() = NotificationScheduleManager.GetInstance(act)

    /**
     * Schedules a notification 60 seconds out with title "T" and text "later", and returns it so
     * tests can read its systemId and triggerTime.
     */
    private fun schedule(tag: String) =
        NTNotificationManager.makeForMessage("ch", tag, 60f, "T", "later", null, null).also { manager().addSchedule(it) }

    private fun posted() = shadowOf(nm).allNotifications

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun saved() = act.getSharedPreferences("push_pref", 0).getString("LOCAL_NOTIFICATION_HISTORY", null)

    /**
     * Runs a real FCMService instance and feeds it a RemoteMessage carrying only the given data
     * pairs.
     */
    private fun fcm(vararg data: Pair<String, String>) = Robolectric.setupService(FCMService::class.java)
        .onMessageReceived(RemoteMessage.Builder("x").apply { data.forEach { addData(it.first, it.second) } }.build())

    @Test
    fun dataMessagePostsItsText() {
        fcm("message" to "hi")
        assertEquals("hi", posted().single().text())
    }

    @Test
    fun scheduledJobRunsPostsAndLeavesTheList() {
        val n = schedule("t")
        // The job is registered under the notification's systemId.
        val job = jobs.getPendingJob(n.systemId)
        assertEquals(NTJobService::class.java.name, job.service.className)
        // A 60f delay gives a minimum latency of 60000 ms, allowed to differ by up to one second.
        assertEquals(60000.0, job.minLatencyMillis.toDouble(), 1000.0)
        assertTrue(saved()!!.contains("later"))

        // Only extras is stubbed, so onStartJob must rebuild the notification from the job's own
        // extras.
        val params = mock(JobParameters::class.java)
        `when`(params.extras).thenReturn(job.extras)
        Robolectric.setupService(NTJobService::class.java).onStartJob(params)

        assertEquals("later", posted().single().text())
        // Firing removes the entry, leaving an empty JSON array, and no job remains pending.
        assertEquals("[]", saved())
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun scheduledAlarmFiresPostsAndLeavesTheList() {
        // With the alarm option on, the schedule becomes one exact alarm at triggerTime and no job
        // is created.
        PushManager.SetUseAlarmManagerForLocalNotifications(true)
        val n = schedule("t")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(n.triggerTime, alarm.triggerAtMs)
        assertTrue(jobs.allPendingJobs.isEmpty())

        // Delivering the pending intent's saved intent to the receiver stands in for the alarm
        // going off.
        AlarmReceiver().onReceive(act, shadowOf(alarm.operation).savedIntent)

        assertEquals("later", posted().single().text())
        assertEquals("[]", saved())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun cancelByIdByTagAndAllAcrossANewProcess() {
        val a = schedule("one")
        schedule("two")
        schedule("two")
        schedule("three")
        manager().removeScheduleForSystemId(a.systemId)
        assertEquals(null, jobs.getPendingJob(a.systemId))
        // Removing by tag returns how many schedules matched, here both "two" entries, leaving
        // only "three".
        assertEquals(2, manager().removeScheduleForScheduleTag("two"))
        assertEquals(1, jobs.allPendingJobs.size)

        newProcess()
        // After the singleton is dropped, the remaining schedule is still found, so the list is
        // reloaded from preferences, and the count removed is returned.
        assertEquals(1, manager().removeAllSchedule())
        assertTrue(jobs.allPendingJobs.isEmpty())
        assertEquals("[]", saved())
    }

    @Test
    fun initCreatesTheChannelAndPushesUseItAndTheIcon() {
        // Initialising again with channel "news" and icon name "notification_bg" creates that
        // channel with high importance.
        PushManager.Init("news", "notification_bg", null)
        val channel = nm.getNotificationChannel("news")
        assertNotNull(channel)
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)

        fcm("message" to "hi")
        val n = posted().single()
        assertEquals("news", n.channelId)
        // The icon is resolved by drawable name in the app's package.
        assertEquals(act.resources.getIdentifier("notification_bg", "drawable", act.packageName), n.smallIcon.resId)
    }

    @Test
    fun missingMessageMissingIconAndEmptyTitle() {
        // A data message without a "message" key posts "No message", titled with the app_name
        // string.
        fcm("other" to "x")
        val n = posted().single()
        assertEquals("No message", n.text())
        assertEquals(act.getString(act.resources.getIdentifier("app_name", "string", act.packageName)), n.title())

        // An icon name that does not resolve leaves the posted count at one.
        NTNotificationManager.send(act, NTNotificationManager.makeForMessage("ch", null, 0f, "", "m", "no_such_icon", null))
        assertEquals(1, posted().size)
        NTNotificationManager.send(act, NTNotificationManager.makeForMessage("ch", null, 0f, "", "m", null, null))
        // An empty title falls back to the same app name as the FCM message above.
        assertEquals(n.title(), posted().last().title())
    }
}
