/*
 * Sends analytics events and a user id to Firebase Analytics through static entry points that Java
 * can call. All calls share one FirebaseAnalytics instance, which is obtained lazily from the main
 * activity on first use. Dictionary events are converted from a JSONObject into a Bundle, and only
 * string, integer and double values are kept.
 */
package com.lanrano.android.libfirebaseanalytics

import android.os.Bundle
import android.util.Log

import com.google.firebase.analytics.FirebaseAnalytics
import com.lanrano.android.Common.Platform.PlatformManager

import org.json.JSONObject

class FirebaseAnalyticsManager {
    companion object {
        private const val mTag = "NTFirebaseAnalytics"
        private lateinit var mFirebaseAnalytics: FirebaseAnalytics
        /**
         * This flag is set only after mFirebaseAnalytics is assigned, so the lateinit field is
         * never read before it has been initialized.
         */
        private var isInstanceAcquired = false

        private fun getFirebaseAnalyticsInstance(): FirebaseAnalytics {
            if (isInstanceAcquired) {
                return mFirebaseAnalytics
            }

            mFirebaseAnalytics = FirebaseAnalytics.getInstance(PlatformManager.getMainActivity())
            isInstanceAcquired = true

            return mFirebaseAnalytics
        }

        @JvmStatic
        fun sendEventNameOnly(eventName: String) {
            // Passing a null bundle logs the event with no parameters.
            getFirebaseAnalyticsInstance()
                .logEvent(eventName, null)
        }

        @JvmStatic
        fun sendEventUsingDictionary(
            eventName: String,
            jsonObject: JSONObject
        ) {
            val bundle = Bundle()

            // Ints are widened to Long, so every integer parameter reaches Firebase as a long; for
            // example {"level": 3} becomes putLong("level", 3L). Any other type, such as a Boolean
            // or a nested object, is logged and left out of the bundle, and the event is still
            // sent.
            jsonObject.keys().forEach { key ->
                val value: Any? = jsonObject.opt(key)
                when (value) {
                    is String -> {
                        bundle.putString(key, value)
                    }
                    is Int -> {
                        bundle.putLong(key, value.toLong())
                    }
                    is Long -> {
                        bundle.putLong(key, value)
                    }
                    is Double -> {
                        bundle.putDouble(key, value)
                    }
                    else -> {
                        Log.e(mTag, "Unsupported attribute type: key=$key, value=$value (${value!!::class.java.name})")
                    }
                }
            }

            getFirebaseAnalyticsInstance()
                .logEvent(eventName, bundle)
        }

        @JvmStatic
        fun setUserId(userId: String) {
            getFirebaseAnalyticsInstance()
                .setUserId(userId)
        }
    }
}
