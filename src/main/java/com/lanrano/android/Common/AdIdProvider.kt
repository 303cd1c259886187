/*
 * Reads three device identifiers through the app's main activity: the advertising ID, the Android
 * ID and the app set ID. The first two are returned directly and may be null. The app set ID
 * arrives asynchronously and is reported once through an AppSetIdCallback, as JSON on success or
 * as error text on failure.
 */
package com.lanrano.android.Common

import android.provider.Settings
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.lanrano.android.Common.Platform.PlatformManager
import org.json.JSONObject

object AdIdProvider
{
    private val mTag = "NTadIdProvider"

    @JvmStatic
    fun getGAID() : String? {
        return try {
            val info = AdvertisingIdClient.getAdvertisingIdInfo(PlatformManager.getMainActivity())

            // Returns null when the user limits ad tracking, so callers cannot tell that case
            // apart from the logged failure below.
            if (info.isLimitAdTrackingEnabled) null else info.id
        } catch (e: Exception) {

            Log.e(mTag, "getGAID failed: ${e.message}")
            null
        }
    }

    @JvmStatic
    fun getAndroidId(): String? {
        return Settings.Secure.getString(PlatformManager.getMainActivity().contentResolver, Settings.Secure.ANDROID_ID)
    }

    @JvmStatic
    fun fetchAppSetId(callback: AppSetIdCallback) {
        val client = AppSet.getClient(PlatformManager.getMainActivity())
        val task = client.getAppSetIdInfo()

        task.addOnSuccessListener { appSetInfo ->
            val jsonObject = JSONObject().apply {
                put("id", appSetInfo.id)
                put("scope", appSetInfo.scope)
            }

            callback.onResult(true, jsonObject.toString())
        }.addOnFailureListener { e ->
            Log.e(mTag, "fetchAppSetId failed: ${e.message}")
            callback.onResult(false, e.message ?: "Unknown error")
        }
    }
}
