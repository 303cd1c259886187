/*
 * Delivers a named method call with a JSON payload to the platform side (Unity).
 */
package com.lanrano.android.Common.Platform

import org.json.JSONObject

interface IMethodInvoker {
    fun invokeMethod(method: String, message: JSONObject)
}
