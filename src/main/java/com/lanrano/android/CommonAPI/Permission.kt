/*
 * Checks and requests runtime permissions on behalf of any activity, such as Unity's, whose own
 * permission results this library never sees: a request opens PermissionRequestActivity, which
 * asks, hands the answers to the waiting listener and closes.
 */
package com.lanrano.android.CommonAPI

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import org.json.JSONArray
import org.json.JSONObject

object Permission {
    internal var mListener: IRequestPermissionListener? = null

    @JvmStatic
    fun checkSelfPermission(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED

    @JvmStatic
    fun requestPermissions(activity: Activity, permissions: Array<String>, listener: IRequestPermissionListener) {
        mListener = listener
        activity.startActivity(Intent(activity, PermissionRequestActivity::class.java).putExtra("permissions", permissions))
    }
}

class PermissionRequestActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestPermissions(intent.getStringArrayExtra("permissions")!!, 0)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val states = JSONArray()
        permissions.forEachIndexed { i, permission ->
            val state = if (grantResults[i] == PackageManager.PERMISSION_GRANTED) RequestPermissionState.GRANTED else RequestPermissionState.DENIED
            states.put(JSONObject().put("permission", permission).put("state", state.value))
        }
        Permission.mListener?.onRequestPermissionsComplete(states.toString())
        Permission.mListener = null
        finish()
    }
}
