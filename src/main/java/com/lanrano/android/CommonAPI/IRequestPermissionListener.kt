/*
 * Receives the answers to a permission request as a JSON array, one object per permission with
 * its "permission" name and its RequestPermissionState value under "state".
 */
package com.lanrano.android.CommonAPI

interface IRequestPermissionListener {
    fun onRequestPermissionsComplete(permissions: String)
}
