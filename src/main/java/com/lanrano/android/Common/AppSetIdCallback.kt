/*
 * Receives the app set ID outcome: a success flag plus JSON or error text.
 */
package com.lanrano.android.Common

interface AppSetIdCallback
{
    fun onResult(success: Boolean, message: String)
}
