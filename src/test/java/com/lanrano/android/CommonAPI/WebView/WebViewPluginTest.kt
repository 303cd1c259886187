/*
 * Drives WebViewPlugin under Robolectric with an IMethodInvoker that records each method name with
 * its "msg" text. Each test resets the plug-in's static layout and file callback, builds a fresh
 * Unity activity, and lets Init attach the overlay to that activity's window. The tests cover
 * loading, navigation, visibility, margins, cookies, page events and errors. They also cover
 * request interception against a local HTTP server and the file-input flow through
 * PermissionRequestActivity and NTFileChooserActivity. Private fields are read by name through
 * reflection.
 */
package com.lanrano.android.CommonAPI.WebView

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceResponse
import com.lanrano.android.Common.Platform.IMethodInvoker
import com.lanrano.android.CommonAPI.PermissionRequestActivity
import com.sun.net.httpserver.HttpServer
import com.unity3d.player.UnityPlayerActivity
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WebViewPluginTest {
    private lateinit var activity: Activity
    private val calls = mutableListOf<Pair<String, String>>()
    private val invoker = object : IMethodInvoker {
        // getString throws when a message has no "msg", which fails the test.
        override fun invokeMethod(method: String, message: JSONObject) { calls += method to message.getString("msg") }
    }
    /**
     * Starts as an empty array rather than null, so assertNull proves the callback actually
     * answered null.
     */
    private var chosen: Array<Uri>? = arrayOf()

    @Before
    fun setUp() {
        // The static field is cleared through reflection, so no overlay layout from an earlier
        // test carries over.
        WebViewPlugin::class.java.getDeclaredField("layout").apply { isAccessible = true }.set(null, null)
        WebViewPlugin.filePathCallbackLollipop = null
        activity = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
    }

    private fun init(plugin: WebViewPlugin = WebViewPlugin()): NTWebView {
        plugin.Init(false, "ua", false, invoker)
        // Idling runs the work Init posts to the main looper before the private mWebView field is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return WebViewPlugin::class.java.getDeclaredField("mWebView").apply { isAccessible = true }.get(plugin) as NTWebView
    }

    private fun showChooser(wv: NTWebView) =
        shadowOf(wv).webChromeClient.onShowFileChooser(wv, { chosen = it }, null)

    private fun answerPermission(result: Int) {
        // Takes the start intent off the shadow's list and checks that it asks only for
        // READ_EXTERNAL_STORAGE.
        val request = shadowOf(activity).nextStartedActivity
        val permissions = request.getStringArrayExtra("permissions")!!
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE), permissions)
        val asker = Robolectric.buildActivity(PermissionRequestActivity::class.java, request).setup().get()
        // Cleared so that later reads of the next started activity see only what follows the
        // answer.
        shadowOf(activity).clearNextStartedActivities()
        // Calling the result method directly stands for the user's choice.
        asker.onRequestPermissionsResult(0, permissions, intArrayOf(result))
    }

    private fun choose(resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(NTFileChooserActivity::class.java.name, started.component!!.className)
        val chooser = Robolectric.buildActivity(NTFileChooserActivity::class.java, started).setup().get()
        // Feeds the result back as the answer to the chooser's own startActivityForResult. After
        // that, the chooser must be finishing.
        shadowOf(chooser).receiveResult(shadowOf(chooser).nextStartedActivityForResult.intent, resultCode, data)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun overlayLoadsShowsAndReportsPageEvents() {
        val plugin = WebViewPlugin()
        val wv = init(plugin)
        assertTrue(plugin.IsInitialized())
        // Init attaches the overlay to the activity's window but leaves it hidden.
        assertSame(activity.window.decorView, wv.rootView)
        assertEquals(View.GONE, wv.visibility)

        plugin.LoadURL("https://example.test/a")
        assertEquals("https://example.test/a", shadowOf(wv).lastLoadedUrl)
        plugin.AddCustomHeader("X-Token", "t1")
        plugin.LoadURL("https://example.test/b")
        // A header added once goes with later LoadURL calls.
        assertEquals(mapOf("X-Token" to "t1"), shadowOf(wv).lastAdditionalHttpHeaders)
        plugin.LoadHTML("<p>hi</p>", "https://example.test/")
        assertEquals("<p>hi</p>", shadowOf(wv).lastLoadDataWithBaseURL.data)
        shadowOf(wv).pushEntryToHistory("https://example.test/a")
        shadowOf(wv).pushEntryToHistory("https://example.test/b")
        plugin.GoBack()
        plugin.GoForward()
        // With two history entries, one back call and one forward call each reach the WebView.
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertEquals(1, shadowOf(wv).goForwardInvocations)

        plugin.SetVisibility(true)
        assertEquals(View.VISIBLE, wv.visibility)
        plugin.SetVisibility(false)
        // Hiding uses GONE rather than INVISIBLE, so the overlay takes no layout space.
        assertEquals(View.GONE, wv.visibility)
        // The last four arguments are the left, top, right and bottom margins, which appear
        // unchanged in the layout params.
        plugin.SetMargins(activity.window.decorView.width, 720, 10, 20, 30, 40)
        val lp = wv.layoutParams as android.view.ViewGroup.MarginLayoutParams
        assertEquals(listOf(10, 20, 30, 40), listOf(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin))

        CookieManager.getInstance().setCookie("https://example.test", "k=v")
        assertEquals("k=v", plugin.GetCookies("https://example.test"))
        plugin.ClearCookies()
        // After ClearCookies no cookie is left, so GetCookies returns null.
        assertNull(plugin.GetCookies("https://example.test"))

        (shadowOf(wv).getJavascriptInterface("childrenConsent") as WebViewPlugin.JavaScriptInterface)
            .childrenConsentEmail("""{"nextStep":"done","email":"a@b.test"}""")
        // A load error's code, description and url are joined with tabs into one message: -2,
        // "lookup" and the url give "-2\tlookup\t" followed by the url.
        shadowOf(wv).webViewClient.onReceivedError(wv, -2, "lookup", "https://example.test/b")
        // An HTTP error sends only its status code, so 404 gives "404".
        shadowOf(wv).webViewClient.onReceivedHttpError(wv, null, WebResourceResponse("text/html", "utf-8", 404, "Not Found", null, null))
        shadowOf(Looper.getMainLooper()).idle()
        // The events arrive in call order, and the page's JSON is passed on unchanged.
        assertEquals(listOf("CallOnEvent" to """{"nextStep":"done","email":"a@b.test"}""",
            "CallOnError" to "-2\tlookup\thttps://example.test/b", "CallOnHttpError" to "404"), calls)

        plugin.Destroy()
        assertFalse(plugin.IsInitialized())
        // Destroy removes the WebView from its parent and marks the plug-in as not initialized.
        assertNull(wv.parent)
    }

    @Test
    fun interceptedRequestsCarryTheHeadersAndTheWebViewsCookies() {
        val seen = mutableListOf<String?>()
        // Port 0 lets the system pick a free loopback port, which is read back from the server's
        // address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The handler records the X-Token and Cookie headers it receives and answers with a new
        // cookie.
        server.createContext("/") { ex ->
            seen += listOf(ex.requestHeaders.getFirst("X-Token"), ex.requestHeaders.getFirst("Cookie"))
            ex.responseHeaders.add("Set-Cookie", "s=2")
            ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("ok".toByteArray()) }
        }
        server.start()
        try {
            val plugin = WebViewPlugin()
            val wv = init(plugin)
            plugin.AddCustomHeader("X-Token", "t1")
            val url = "http://localhost:${server.address.port}/page"
            CookieManager.getInstance().setCookie(url, "k=v")
            // The plug-in fetches the url itself, sending the custom header and the WebView's
            // cookies. The MIME type drops the charset, so "text/plain; charset=utf-8" gives
            // "text/plain".
            val response = shadowOf(wv).webViewClient.shouldInterceptRequest(wv, url)!!
            assertEquals("text/plain", response.mimeType)
            assertEquals("ok", response.data.reader().readText())
            assertEquals(listOf("t1", "k=v"), seen)
            // The response's Set-Cookie is stored next to the existing cookie, giving "k=v; s=2".
            assertEquals("k=v; s=2", CookieManager.getInstance().getCookie(url))
        } finally {
            // The finally block stops the server even when an assertion fails, with no delay.
            server.stop(0)
        }
    }

    @Test
    fun goBackEventsAreDropped() {
        val wv = init()
        val js = shadowOf(wv).getJavascriptInterface("childrenConsent") as WebViewPlugin.JavaScriptInterface
        // A message whose nextStep is "goBack" is dropped. The message without it is sent
        // unchanged.
        js.childrenConsentEmail("""{"nextStep":"goBack"}""")
        js.childrenConsentEmail("""{"email":"a@b.test"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("CallOnEvent" to """{"email":"a@b.test"}"""), calls)
    }

    @Test
    fun fileInputOpensTheChooserOnceGrantedAndTheChoiceReachesThePage() {
        val wv = init()
        // True means the file request is accepted and will be answered later.
        assertTrue(showChooser(wv))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        answerPermission(PERMISSION_GRANTED)
        val uri = Uri.parse("content://files.test/1")
        choose(Activity.RESULT_OK, Intent().setData(uri))
        assertArrayEquals(arrayOf(uri), chosen)
        // The callback is cleared after its one answer.
        assertNull(WebViewPlugin.filePathCallbackLollipop)
    }

    @Test
    fun deniedPermissionOpensNoChooserAndCancelAnswersNull() {
        val wv = init()
        showChooser(wv)
        answerPermission(PERMISSION_DENIED)
        // After a denial, no chooser is started and the page receives null.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(chosen)
        // Reset to a non-null value, so the next null must come from this round's answer.
        chosen = arrayOf()

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE)
        // Once the permission is held, the chooser opens without a request screen; choose checks
        // that the next started activity is the chooser.
        assertTrue(showChooser(wv))
        choose(Activity.RESULT_CANCELED, null)
        // A cancel gives null.
        assertNull(chosen)
    }
}
