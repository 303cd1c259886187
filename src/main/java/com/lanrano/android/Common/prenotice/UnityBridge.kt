/*
 * Lets Unity open the permission notice screen from the main activity through a static entry
 * point.
 */
package com.lanrano.android.Common.prenotice

import android.app.Activity
import android.content.Intent
import com.lanrano.android.Common.Platform.PlatformManager
import com.safedk.android.utils.Logger

class UnityBridge
{
    companion object
    {
        // Logs the call, then starts the activity only when the intent is non-null.
        fun startActivityLogged(activity: Activity, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            activity.startActivity(intent)
        }

        // JvmStatic exposes this as a static method on UnityBridge, so Java-side callers need no
        // companion instance.
        @JvmStatic
        fun ShowPreNotice(titles: Array<out String>, descriptions: Array<out String>, requires: Array<out String>, size: Int) {
            val activity = PlatformManager.getMainActivity()

            val intent = Intent(activity, PreNoticeActivity::class.java)

            intent.putExtra("titles", titles)
            intent.putExtra("descriptions", descriptions)
            // Each string becomes true only when it equals true ignoring case, so ["True", "no"]
            // becomes [true, false].
            intent.putExtra("requires", requires.map { item -> item.lowercase() == "true" }.toBooleanArray())

            startActivityLogged(activity, intent)
        }
    }
}
