/*
 * Result codes that ManualResult writes out through intValue.
 */
package com.lanrano.android.PurchaseAPI

enum class ManualResultCode (val intValue : Int) {
    SUCCESS(0),
    PENDING(-98),
    RECONNECTION_FAILED(-99),
    FAIL(-100),
}
