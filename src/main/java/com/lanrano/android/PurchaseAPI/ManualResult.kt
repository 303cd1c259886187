/*
 * Builds the same resultResponseCode and resultResponseMessage JSON that ParsedBillingResult
 * builds, but from a ManualResultCode.
 */
package com.lanrano.android.PurchaseAPI

import org.json.JSONObject

class ManualResult(private val responseCode: ManualResultCode, message: String) {

    private val mJsonObject = JSONObject()

    init {
        mJsonObject.put("resultResponseCode", responseCode.intValue)
        mJsonObject.put("resultResponseMessage", message)
    }

    val jsonString: String
        get() = mJsonObject.toString()
}
