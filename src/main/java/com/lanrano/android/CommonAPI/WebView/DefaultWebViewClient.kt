package com.lanrano.android.CommonAPI.WebView

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Reacts to any navigation whose URL contains returnUrl anywhere in it. A null returnUrl means the
 * handler is never called.
 */
class DefaultWebViewClient(
    private val returnUrl: String?,
    private val completeHandler : (map : HashMap<String, String>) -> Unit
) : WebViewClient() {

    /**
     * If the return url was found, will pass the data to the callback
     * If the return url was not found, will load normally
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request!!.url.toString()
        if (parseResultQuery(url)) return false
        return super.shouldOverrideUrlLoading(view, request)
    }

    /**
     * This overload takes a plain URL string and applies the same return URL check as the
     * request-based overload.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean =
        if ( parseResultQuery(url) ) {
            false
        } else {
            super.shouldOverrideUrlLoading(view, url)
        }

    /**
     * If the return url was found, will pass the data to the callback
     * @return true if the return url was not found which means that the webview should load normally, false otherwise
     */
    private fun parseResultQuery(url: String): Boolean =
        if ( !isReturnUrl(url) ) {
            true
        } else {
            val map = HashMap<String, String>()

            // If there is no data, we don't want to pass null to the callback, but rather empty hashmap
            if ( url.contains("?") ) {
                map["query"] = url.substringAfter("?")
            }

            completeHandler(map)

            false
        }

    private fun isReturnUrl(url: String) = returnUrl != null && url.contains(returnUrl)
}
