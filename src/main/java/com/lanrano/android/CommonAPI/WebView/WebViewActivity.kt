/*
 * Shows a page in a WebView and reports the outcome to the calling activity through result codes.
 * onCreate reads a required "url" extra, plus an optional "returnUrl" and an optional "query" map,
 * and attaches a DefaultWebViewClient that is given completeHandler. When that client meets a URL
 * containing returnUrl, completeHandler finishes with RESULT_CODE_RETURN_URL_OK and the query map
 * it was given. Backing out with no WebView history, or tapping the back button, finishes with
 * RESULT_CODE_USER_DISMISS.
 */
@file:JvmName("WebViewActivityKt")

package com.lanrano.android.CommonAPI.WebView

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.lanrano.android.Common.Debug
import com.lanrano.android.CommonAPI.R

val REQUEST_CODE_DEFAULT = 1000
val RESULT_CODE_RETURN_URL_OK = 2000
val RESULT_CODE_USER_DISMISS = 2001

val TAG = "WebViewActivity"

class WebViewActivity : AppCompatActivity() {

    lateinit var rootContainer : ViewGroup
    lateinit var webview : WebView

    /**
     * Posts its work with runOnUiThread, so the views are removed and the activity finishes on the
     * UI thread whichever thread the client calls from.
     */
    val completeHandler = { map: HashMap<String, String> ->
        runOnUiThread {
            // Detach the webview before finishing
            rootContainer.removeAllViews()

            val data = Intent()
            // The map is empty when the return URL had no "?", and otherwise holds the text after
            // the first "?" under the key "query".
            data.putExtra("data", map)
            setResult(RESULT_CODE_RETURN_URL_OK, data)
            finish()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.common_activity_web_view)

        // The !! throws if the starting intent has no "url" extra.
        val url = intent.getStringExtra("url")!!
        val returnUrl = intent.getStringExtra("returnUrl")

        @Suppress("UNCHECKED_CAST")
        val query = intent.getSerializableExtra("query") as HashMap<String, String>?

        val queryArr: List<String>? = query?.map { entry -> entry.key + "=" + entry.value }
        // Pairs are joined in the map's iteration order; for example, entries a→1 and b→2 give
        // "a=1&b=2" or "b=2&a=1".
        val queryString: String? = queryArr?.joinToString ( "&" )

        Debug.Log(TAG, "url: " + url)
        Debug.Log(TAG, "returnUrl: " + returnUrl)
        Debug.Log(TAG, "queryString: " + queryString)

        rootContainer = findViewById(R.id.root_container)
        webview = findViewById(R.id.webview)

        webview.settings.apply {
            javaScriptEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_NO_CACHE
            domStorageEnabled = false
        }

        // returnUrl may be null, in which case the client never calls completeHandler.
        webview.webViewClient = DefaultWebViewClient(returnUrl, completeHandler)

        // A null query and an empty map both give a null or empty string, so the bare url is
        // loaded; otherwise url X with "a=1" becomes "X?a=1".
        val targetUrl = if ( queryString.isNullOrEmpty() ) url else "$url?$queryString"
        Debug.Log(TAG, "webview open url: $targetUrl")
        webview.loadUrl(targetUrl)
    }

    /**
     * Goes back in the webview history, or dismisses the activity when the webview can't go back
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val eventAction = event.action
        // Only the back key's ACTION_DOWN is consumed, and it steps back through history before
        // the activity is dismissed.
        if ((eventAction == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webview.canGoBack()) {
                webview.goBack()
            } else {
                setResult(RESULT_CODE_USER_DISMISS)
                finish()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Takes a View so it can serve as a layout onClick handler, and always dismisses even when
     * WebView history exists.
     */
    fun onBackButtonClick(view: View) {
        setResult(RESULT_CODE_USER_DISMISS)
        finish()
    }

}
