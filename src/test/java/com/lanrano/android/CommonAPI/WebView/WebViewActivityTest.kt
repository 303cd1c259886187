/*
 * Checks WebViewActivity's return flow. It loads the start url with the query map appended and
 * lets other pages load normally. When the return url is reached, it finishes with result 2000 and
 * that page's query. The back key or the back button finishes it with 2001.
 */
package com.lanrano.android.CommonAPI.WebView

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import com.lanrano.android.CommonAPI.R
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * The query extra is a HashMap; {"a": "1"} is appended to the start url as "?a=1".
     */
    private fun open(): WebViewActivity = Robolectric.buildActivity(WebViewActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), WebViewActivity::class.java)
            .putExtra("url", "https://pay.test/start").putExtra("returnUrl", "https://game.test/return")
            .putExtra("query", hashMapOf("a" to "1"))).setup().get()

    @Test
    fun returnUrlFinishesWithTheQuery() {
        val activity = open()
        val wv = activity.findViewById<WebView>(R.id.webview)
        assertEquals("https://pay.test/start?a=1", shadowOf(wv).lastLoadedUrl)

        // A false result means the WebView loads the page itself. A url that is not the return url
        // leaves the activity open.
        assertFalse(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, "https://pay.test/next"))
        assertFalse(activity.isFinishing)
        // The return url still matches with a query string attached. The finish happens through
        // posted work, so it only shows after the looper is idled.
        assertFalse(shadowOf(wv).webViewClient.shouldOverrideUrlLoading(wv, "https://game.test/return?b=2&c=3"))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(2000, shadowOf(activity).resultCode)
        // The page's query string is passed raw under "query", not split into pairs.
        assertEquals(hashMapOf("query" to "b=2&c=3"), shadowOf(activity).resultIntent.getSerializableExtra("data"))
    }

    @Test
    fun backAndBackButtonDismissWith2001() {
        val byKey = open()
        assertTrue(byKey.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertTrue(byKey.isFinishing)
        assertEquals(2001, shadowOf(byKey).resultCode)

        val byButton = open()
        // The back button is taken as the first child of the content view's root.
        val root = byButton.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertTrue(root.getChildAt(0).performClick())
        assertTrue(byButton.isFinishing)
        assertEquals(2001, shadowOf(byButton).resultCode)
    }
}
