/*
 * The state of one permission in a request's answer, as PermissionsActivity counts them: 0 granted,
 * 1 denied.
 */
package com.lanrano.android.CommonAPI

enum class RequestPermissionState(val value: Int) {
    GRANTED(0),
    DENIED(1)
}
