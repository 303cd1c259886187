/*
 * The start: Unity cannot run here, so this does Unity's part under Robolectric (the Android host).
 * It starts Unity's activity (the stand-in), names the Unity receiver, calls some of the plug-in's
 * entry points as Unity's C# would and prints what Unity receives. Run by the README's start
 * command; not part of the default test run.
 */
package com.lanrano.example

import android.Manifest
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.lanrano.android.Common.Platform.PlatformManager
import com.lanrano.android.Common.Platform.UnityMessageSender
import com.lanrano.android.Common.prenotice.UnityBridge
import com.lanrano.android.CommonAPI.WebView.NTWebView
import com.lanrano.android.CommonAPI.WebView.WebViewPlugin
import com.lanrano.android.CommonAPI.unity.PermissionsActivity
import com.lanrano.android.PurchaseAPI.IPurchaseCallback
import com.lanrano.android.PurchaseAPI.NTPurchase
import com.lanrano.android.PushAPI.NTNotificationManager
import com.lanrano.android.PushAPI.NotificationScheduleManager
import com.lanrano.android.PushAPI.PushManager
import com.lanrano.libump.UMPManager
import com.unity3d.player.UnityPlayerActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Each test run builds its own Unity activity, names the same receiver and calls the plug-in's
 * entry points in the order printed below; output goes to standard out rather than through
 * assertions.
 */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    /**
     * Searches depth-first for the first NTWebView: the view itself if it is one, otherwise each
     * child in index order with recursion. Returns null when no view in the tree is an NTWebView.
     */
    private fun findWebView(view: View): NTWebView? = view as? NTWebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so it is running before any
        // plug-in call below.
        val activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // Named before any step, because PlatformManager only logs messages while no receiver is
        // named.
        PlatformManager.setUnityReceiver("PluginReceiver")

        println("== Permission notice screen")
        // The first three arrays run in parallel, one entry per notice row: title, description and
        // the required flag as text.
        UnityBridge.ShowPreNotice(arrayOf("Camera", "Storage"), arrayOf("Takes photos", "Saves files"), arrayOf("true", "false"), 2)
        // nextStartedActivity removes the intent it returns from the shadow's list, so a later
        // read sees only activities started after this one.
        println("opened " + shadowOf(activity).nextStartedActivity.component?.className)

        println("== Runtime permission request, the user allows it")
        PermissionsActivity.startActivity(activity, arrayOf(Manifest.permission.CAMERA), false)
        // The started intent is built into a real PermissionsActivity. Its result callback is then
        // called directly with a grant for request code 0, which stands for the user's answer.
        Robolectric.buildActivity(PermissionsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
            .onRequestPermissionsResult(0, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))

        println("== Push set-up and a local notification in 60 s")
        // Push settings are given before any notification is made. Per PushManager, the null icon
        // and sound names keep the defaults.
        PushManager.Init("game", null, null)
        val notification = NTNotificationManager.makeForMessage("game", "daily", 60f, "Reward", "Your daily reward is ready", null, null)
        // The pending jobs read next show what was scheduled. Under JobScheduler, the job id is
        // the notification's system id and the extras hold its JSON under "notification".
        NotificationScheduleManager.GetInstance(activity).addSchedule(notification)
        val jobs = (activity.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs
        println("scheduled jobs: " + jobs.map { "${it.id}: ${it.extras.getString("notification")}" })

        println("== WebView overlay, the page sends an event")
        val plugin = WebViewPlugin()
        // Given its own UnityMessageSender for the same receiver, so page events reach that
        // receiver through this sender rather than through PlatformManager.
        plugin.Init(false, "", false, UnityMessageSender("PluginReceiver"))
        plugin.LoadURL("https://www.example.com/consent")
        plugin.SetVisibility(true)
        // The plug-in keeps its WebView private, so the overlay is found in the activity's decor
        // view. The !! stops the run if the view was never attached.
        val webView = findWebView(activity.window.decorView)!!
        println("loaded " + shadowOf(webView).lastLoadedUrl)
        (shadowOf(webView).getJavascriptInterface("childrenConsent") as WebViewPlugin.JavaScriptInterface)
            .childrenConsentEmail("{\"email\":\"parent@example.com\"}")
        // Idling the main looper runs the posted work, so the event reaches the receiver before
        // the next step prints.
        shadowOf(Looper.getMainLooper()).idle()

        println("== Google Play purchase connect (no Play Store here)")
        // GetInstance has a nullable result, and !! stops the run on null. Only OnConnectComplete
        // prints anything, since connect is the only purchase call made.
        NTPurchase.GetInstance()!!.connect(object : IPurchaseCallback {
            override fun OnConnectComplete(message: String) = println("Unity callback OnConnectComplete($message)")
            override fun OnExistConsumableProductsComplete(message: String) = Unit
            override fun OnRefreshProductInfoComplete(message: String) = Unit
            override fun OnPaymentComplete(message: String) = Unit
            override fun OnRestoreComplete(message: String) = Unit
            override fun OnConsumeComplete(message: String) = Unit
        }, activity)
        shadowOf(Looper.getMainLooper()).idle()

        println("== Consent flow")
        UMPManager.requestConsentInfoUpdate("PluginReceiver", "OnConsentStatus", false, false)
        // Lets queued consent callbacks run before the test method returns, so their output is
        // printed.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
