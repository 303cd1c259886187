/*
 * Callback contract carrying a success flag, an integer status code and a message.
 */
package com.lanrano.android.Common

interface PlayIntegrityCallback
{
    fun onResult(success: Boolean, statusCode: Int, message: String)
}
