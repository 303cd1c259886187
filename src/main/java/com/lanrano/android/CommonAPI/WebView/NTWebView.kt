/*
 * The overlay's WebView, made from the activity, that keeps the listener which owns it.
 */
package com.lanrano.android.CommonAPI.WebView

import android.content.Context
import android.webkit.WebView

class NTWebView(context: Context) : WebView(context) {
    private var mListener: NTWebViewListener? = null

    fun setMyEventListener(listener: NTWebViewListener) {
        mListener = listener
    }
}
