/*
 * Hosts one embedded web view inside a full-screen frame layout added over the main activity, and
 * lets a caller drive it: the view actions post their work to the UI thread and do nothing until
 * Init's posted block has built the view. Page events flow the other way, as the web view client
 * and the JavaScript bridge turn load errors, HTTP errors and page messages into named calls on
 * WebViewPluginInterface. Custom headers live in a table that LoadURL passes with the main load
 * and that shouldInterceptRequest adds to other requests by fetching them itself. Links with
 * schemes other than the web ones, and some web links, are handed to other apps through intents.
 */
package com.lanrano.android.CommonAPI.WebView;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.lanrano.android.Common.Debug;
import com.lanrano.android.Common.Platform.IMethodInvoker;
import com.lanrano.android.Common.Platform.PlatformManager;
import com.lanrano.android.CommonAPI.IRequestPermissionListener;
import com.lanrano.android.CommonAPI.Permission;
import com.lanrano.android.CommonAPI.RequestPermissionState;
import com.safedk.android.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewPlugin implements NTWebViewListener
{
    private static String TAG = "WebViewPlugin";
    private FrameLayout.LayoutParams defaultWebviewParams;

    /**
     * Null before Init's UI block runs and again after Destroy; the UI runnables return early
     * while it is null.
     */
    private NTWebView   mWebView;
    private WebViewPluginInterface mWebViewPluginInterface;
    /**
     * Created by Init's UI block, so the header methods ignore calls made before it runs. As a
     * Hashtable it rejects null keys and values, so a put of null throws NullPointerException.
     */
    private Hashtable<String, String> mCustomHeaders;

    /**
     * Snapshots of the view's history, refreshed by the client callbacks on page start, page
     * finish, resource load, errors and URL overrides.
     */
    private boolean canGoBack = false;
    private boolean canGoForward = false;
    private boolean isKeyboardOn = false;

    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * Static, so one frame layout is shared by all plugin instances. The first Init creates it and
     * adds it to that activity's content, and Destroy never removes it.
     */
    private static FrameLayout layout = null;

    /**
     * Holds the one file-chooser callback still waiting for an answer. It is public and static, so
     * it can be reached without this instance.
     */
    public static ValueCallback<Uri[]> filePathCallbackLollipop = null;
    private int mCheckMargin = 0;

    public boolean IsInitialized()
    {
        return this.mWebView != null;
    }

    /**
     * Builds the view on the UI thread in the hidden GONE state, so SetVisibility must show it. A
     * second call while a view exists builds nothing new but still re-registers the layout
     * listener below. ua replaces the user agent only when it is non-empty, and enableZoom turns
     * pinch zoom on or off.
     */
    public void Init(boolean transparent, String ua, boolean enableZoom, IMethodInvoker platform)
    {
        // Start init webview
        final Activity activity = PlatformManager.getMainActivity();
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView != null)
                    return;

                mCustomHeaders = new Hashtable<String, String>();

                // Create webview
                NTWebView webview = new NTWebView(activity);
                webview.setMyEventListener(WebViewPlugin.this);
                webview.setVisibility(View.GONE);

                webview.setFocusable(true); // FOR keyboard activation
                webview.setFocusableInTouchMode(true);

                webview.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams)
                    {
                        Debug.Log(TAG, "Android 5.0+ onShowFileChooser");
                        // Opens the chooser at once when read permission is already held.
                        // Otherwise it opens from the permission result only if the first entry
                        // reports GRANTED. A denial or a malformed result (logged) answers the page
                        // with no files.
                        if (Permission.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE))
                        {
                            OpenFileChooser(filePathCallback);
                            return true;
                        }
                        else
                        {
                            Permission.requestPermissions(activity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, new IRequestPermissionListener() {
                                @Override
                                public void onRequestPermissionsComplete(String permissions)
                                {
                                    try
                                    {
                                        JSONArray jsonArray = new JSONArray(permissions);
                                        if (jsonArray.length() > 0)
                                        {
                                            JSONObject data = jsonArray.getJSONObject(0);
                                            if (data.getInt("state") == RequestPermissionState.GRANTED.getValue())
                                            {
                                                OpenFileChooser(filePathCallback);
                                                return;
                                            }
                                        }
                                    }
                                    catch (JSONException ex)
                                    {
                                        Debug.Error(TAG, ex);
                                    }
                                    filePathCallback.onReceiveValue(null);
                                }
                            });
                        }
                        // The permission result answers the callback, whatever that request yields.
                        return true;
                    }
                });

                // Built before the client below, because its error callbacks forward events
                // through it.
                mWebViewPluginInterface = new WebViewPluginInterface(WebViewPlugin.this, platform);
                webview.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();
                        // Code, description and failing URL are joined by tabs, so a listener
                        // splits the message on the tab character to get the three fields.
                        mWebViewPluginInterface.call("CallOnError",
                                errorCode + "\t" + description + "\t" + failingUrl);
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();
                        // Only the status code goes out, e.g. "404". This callback fires for
                        // subresources as well as for the main page.
                        mWebViewPluginInterface.call("CallOnHttpError",
                                Integer.toString(errorResponse.getStatusCode()));
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();
                    }

                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();
                    }

                    @Override
                    public void onLoadResource(WebView view, String url)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();
                    }

                    /**
                     * Adding custom headers HTTPUrlConnection
                     * */
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
                    {
                        // With no custom headers, the view fetches every request itself.
                        if(mCustomHeaders == null || mCustomHeaders.isEmpty())
                            return super.shouldInterceptRequest(view, url);

                        try
                        {
                            HttpURLConnection connection =
                                    (HttpURLConnection) new URL(url).openConnection();

                            // Hashtable locks on itself in each method but not across an
                            // iteration. Holding the same lock keeps AddCustomHeader and
                            // RemoveCustomHeader on other threads from changing the table
                            // mid-loop.
                            synchronized (mCustomHeaders)
                            {
                                for(Map.Entry<String,String> header : mCustomHeaders.entrySet())
                                {
                                    connection.setRequestProperty(header.getKey(), header.getValue());
                                }
                            }
                            // The WebView's cookies go with the request and its Set-Cookie replies
                            // come back to them, as in the WebView's own load.
                            String cookies = CookieManager.getInstance().getCookie(url);
                            if (cookies != null)
                                connection.setRequestProperty("Cookie", cookies);

                            connection.connect();
                            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet())
                                if ("Set-Cookie".equalsIgnoreCase(field.getKey()))
                                    for (String cookie : field.getValue())
                                        CookieManager.getInstance().setCookie(url, cookie);
                            // Splits the content type into its MIME part and charset, e.g.
                            // "text/html; charset=utf-8" gives "text/html" and "utf-8". A missing
                            // content type or any connection failure throws, and the request falls
                            // back to the WebView's own load.
                            String[] contentType = connection.getContentType().split("(?i);\\s*charset=", 2);
                            // The second split drops any further parameters, e.g. "text/html;
                            // boundary=x" gives "text/html", and a charset of "utf-8; x=y" gives
                            // "utf-8". With no charset part the encoding is passed as null.
                            return new WebResourceResponse(contentType[0].split(";", 2)[0],
                                    contentType.length > 1 ? contentType[1].split(";", 2)[0] : null, connection.getInputStream());
                        }
                        catch (Exception e)
                        {
                            return super.shouldInterceptRequest(view, url);
                        }
                    }

                    // Older view versions call this String variant. The request variant below
                    // repeats the same logic, so a change to one must go into both. Returning true
                    // means an outside app took the URL; false lets the view load it.
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();

                        // Open discord links outside the webview
                        if ((url.startsWith("http://") || url.startsWith("https://")) && url.contains("discord.")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                // This first tries a fixed browser package. If that app is
                                // missing, startActivity throws ActivityNotFoundException, and the
                                // intent is retried with no package only if some activity resolves
                                // it. If none does, the URL falls through and, being http(s),
                                // reaches return false, so the view loads it.
                                i.setPackage("com.android.chrome");
                                startActivityLogged(view.getContext(), i);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                i.setPackage(null);
                                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(i, 0);
                                if (activities.size() > 0) {
                                    startActivityLogged(view.getContext(), i);
                                    return true;
                                }
                            }
                        }

                        // Any other scheme, e.g. "tel:" or "mailto:", goes to an outside app when
                        // one resolves it. With no match the method returns false and the view is
                        // left to try it.
                        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(i, 0);
                            if (activities.size() > 0) {
                                startActivityLogged(view.getContext(), i);
                                return true;
                            }
                        }

                        return false;
                    }

                    // Same rules as the String variant, reached from API 24 on, with the URL read
                    // from the request.
                    @TargetApi(24)
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
                    {
                        canGoBack = webview.canGoBack();
                        canGoForward = webview.canGoForward();

                        // Open discord links outside the webview
                        String url = request.getUrl().toString();

                        if ((url.startsWith("http://") || url.startsWith("https://")) && url.contains("discord.")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                i.setPackage("com.android.chrome");
                                startActivityLogged(view.getContext(), i);
                                return true;
                            } catch (ActivityNotFoundException e) {
                                i.setPackage(null);
                                List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(i, 0);
                                if (activities.size() > 0) {
                                    startActivityLogged(view.getContext(), i);
                                    return true;
                                }
                            }
                        }

                        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            List<ResolveInfo> activities = activity.getPackageManager().queryIntentActivities(i, 0);
                            if (activities.size() > 0) {
                                startActivityLogged(view.getContext(), i);
                                return true;
                            }
                        }

                        return false;
                    }
                });

                // Pages reach JavaScriptInterface as window.childrenConsent. Only its
                // @JavascriptInterface methods can be called from script.
                webview.addJavascriptInterface(new JavaScriptInterface(), "childrenConsent");

                // WebSetting
                webview.getSettings().setSafeBrowsingEnabled(false);

                WebSettings websettings = webview.getSettings();
                if (ua != null && ua.length() > 0)
                    websettings.setUserAgentString(ua);
                websettings.setAllowUniversalAccessFromFileURLs(false);
                websettings.setAllowFileAccessFromFileURLs(false);
                websettings.setSupportZoom(enableZoom);              // Enable zoom
                websettings.setBuiltInZoomControls(true);             // Use zoom controls but not visible
                websettings.setDisplayZoomControls(false);            // Hide zoom controls
                // With these two settings a page is laid out at the width its viewport meta tag
                // asks for and then zoomed out to fit the screen.
                websettings.setLoadWithOverviewMode(true);
                websettings.setUseWideViewPort(true);
                websettings.setJavaScriptEnabled(true);
                websettings.setDatabaseEnabled(true);                      // Enable WebDB
                websettings.setDomStorageEnabled(true);                    // Enable DomStorage
                // Mode 0 is Context.MODE_PRIVATE, so the WebDB files sit in the app's private
                // "databases" directory.
                websettings.setDatabasePath(webview.getContext().getDir("databases", 0).getPath());

                // Define background
                if (transparent)
                    webview.setBackgroundColor(0);          // Transparent background

                webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);


                // Create the shared layout once
                if (layout == null)
                {
                    layout = new FrameLayout(activity);
                    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    activity.addContentView(layout, layout.getLayoutParams());

                    layout.setFocusable(true);          // FOR keyboard activation
                    layout.setFocusableInTouchMode(true);
                }

                // Create webview params with parent
                defaultWebviewParams =
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
                // The view fills the shared layout until the SetMargins call below replaces its
                // params.
                layout.addView(webview, defaultWebviewParams);

                // Finish initialization
                mWebView = webview;

                // Set webview design size in landscape
                SetMargins(1280, 720, 0, 0, 0, 0);
            }
        });

        // Unlike the block above, this runs on the caller's thread right away, and each Init call
        // replaces the listener of the one before.
        isKeyboardOn = false;
        final View activityRootView = activity.getWindow().getDecorView().getRootView();
        if (mGlobalLayoutListener != null)
            activityRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);

                Point outSize = new Point();
                activity.getWindowManager().getDefaultDisplay().getSize(outSize);

                int heightDiff = r.bottom - r.top;
                activityRootView.getRootView().getHeight();
            }
        };

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    /**
     * Removes the layout listener even when no view exists, then stops, detaches and destroys the
     * view. The shared layout and the custom header table are kept.
     */
    public void Destroy()
    {
        final Activity activity = PlatformManager.getMainActivity();
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if(mGlobalLayoutListener != null)
                {
                    activity.getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                    mGlobalLayoutListener = null;
                }

                if (mWebView == null)
                    return;

                mWebView.stopLoading();
                // The view leaves the layout before destroy() is called on it, and the field is
                // cleared last, so later calls see null and return.
                layout.removeView(mWebView);
                mWebView.destroy();
                mWebView = null;
            }
        });
    }

    /**
     * When custom headers exist, the main request carries them through loadUrl's header map, and
     * other requests get them in shouldInterceptRequest.
     */
    public void LoadURL(final String url)
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;

                if(mCustomHeaders != null && !mCustomHeaders.isEmpty())
                    mWebView.loadUrl(url,mCustomHeaders);
                else
                    mWebView.loadUrl(url);
            }
        });
    }

    public void LoadHTML(final String html, final String baseURL)
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;
                // baseURL resolves relative links in the markup. A null history URL leaves
                // about:blank as the history entry.
                mWebView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF8", null);
            }
        });
    }

    private void EvaluateJS(final String js)
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;
                mWebView.loadUrl("javascript:" + js);
            }
        });
    }

    public void GoBack()
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;

                mWebView.goBack();
            }
        });
    }

    public void GoForward()
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;

                mWebView.goForward();
            }
        });
    }

    /**
     * Margins come in design pixels and are scaled by decor width over design width. For example,
     * width 1920 with design 1280 gives 1.5, so a margin of 10 becomes 15, and a margin of 7 gives
     * 10.5, which the cast truncates to 10. Only the width ratio is used, so designHeight does not
     * change the result. Sizes are read on the caller's thread, and before the decor view is laid
     * out its width is 0, so every margin becomes 0.
     */
    public void SetMargins(int designWidth, int designHeight, int leftMargin_, int topMargin_, int rightMargin_, int bottomMargin_)
    {
        Activity activity = PlatformManager.getMainActivity();

        // Get Screen parameters
        int screenWidth = activity.getWindow().getDecorView().getWidth();       // Device Screen width
        int screenHeight = activity.getWindow().getDecorView().getHeight();     // Device Screen height

        // Compensate with design width in Landscape orientation
        float webviewScaleFactor = screenWidth / (float)designWidth;	// Scale factor on width

        final int leftMargin     = (int)(leftMargin_ * webviewScaleFactor);
        final int topMargin      = (int)(topMargin_ * webviewScaleFactor);
        final int rightMargin    = (int)(rightMargin_ * webviewScaleFactor);
        final int bottomMargin   = (int)(bottomMargin_ * webviewScaleFactor);
        mCheckMargin = leftMargin + topMargin + rightMargin + bottomMargin;
        final FrameLayout.LayoutParams f = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
        f.setMargins(leftMargin, topMargin, rightMargin, bottomMargin);

        // Only the layout-param update has to run on the UI thread.
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;

                mWebView.setLayoutParams(f);
            }
        });
    }

    public void SetVisibility(final boolean visibility)
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                if (mWebView == null)
                    return;

                if (visibility)
                {
                    mWebView.setVisibility(View.VISIBLE);

                    // Focusing the layout and then the view lets input fields in the page take
                    // keyboard focus.
                    layout.requestFocus();
                    mWebView.requestFocus();
                }
                else
                    mWebView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Ignored until Init's UI block has run. An existing key is overwritten, and the header
     * applies to loads started after this call.
     */
    public void AddCustomHeader(String key, String value)
    {
        if(mCustomHeaders == null)
            return ;

        mCustomHeaders.put(key, value);
    }

    /**
     * Returns null both for an absent key and before Init.
     */
    public String GetCustomHeaderValue(String key)
    {
        if(mCustomHeaders == null)
            return null;

        if(!mCustomHeaders.containsKey(key))
            return null;

        return mCustomHeaders.get(key);
    }

    public void RemoveCustomHeader(String key)
    {
        if(mCustomHeaders == null)
            return ;

        if(mCustomHeaders.containsKey(key))
            mCustomHeaders.remove(key);
    }

    /**
     * Empties the table; LoadURL and shouldInterceptRequest then take their no-header paths.
     */
    public void ClearCustomHeader()
    {
        if(mCustomHeaders == null)
            return ;

        mCustomHeaders.clear();
    }

    /**
     * removeAllCookies with a null callback reports no completion. flush then writes the cookie
     * store to disk.
     */
    public void ClearCookies()
    {
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
    }

    /**
     * Returns the Cookie header value the view would send for url, or null when it holds none.
     */
    public String GetCookies(String url)
    {
        return CookieManager.getInstance().getCookie(url);
    }

    /**
     * Only one chooser callback is pending at a time: an earlier one is answered with no files
     * before the new one replaces it.
     */
    private void OpenFileChooser(ValueCallback<Uri[]> callback)
    {
        if (filePathCallbackLollipop != null) {
            filePathCallbackLollipop.onReceiveValue(null);
            filePathCallbackLollipop = null;
        }

        filePathCallbackLollipop = callback;

        Debug.Log(TAG, "Launch NTFileChooserActivity");

        // The chooser runs in its own activity started from the main activity. The static type
        // picks the Activity overload of startActivityLogged here.
        Intent launchIntent = new Intent(PlatformManager.getMainActivity(), NTFileChooserActivity.class);
        startActivityLogged(PlatformManager.getMainActivity(), launchIntent);
    }

    /**
     * Logs a fixed trace line, then starts the intent. A null intent is logged but not started.
     */
    public static void startActivityLogged(Activity activity, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }

    /**
     * Context overload, used by the URL handlers with the view's context.
     */
    public static void startActivityLogged(Context context, Intent intent)
    {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        context.startActivity(intent);
    }

    /**
     * Methods here run on a view background thread, not the UI thread. WebViewPluginInterface.call
     * posts its work back to the UI thread.
     */
    public final class JavaScriptInterface
    {
        @JavascriptInterface
        public void childrenConsentEmail(final String jsonString){

            try{
                JSONObject json = new JSONObject(jsonString);
                // The page's JSON goes out unchanged as CallOnEvent unless nextStep is exactly
                // "goBack". For example, {"nextStep":"goBack"} is dropped, while
                // {"nextStep":"done"} and a message with no nextStep are both sent. Unparsable
                // JSON is logged and dropped.
                if(json.has("nextStep")){
                    String nextStepValue = json.getString("nextStep");
                    if(!nextStepValue.equals("goBack")){
                        mWebViewPluginInterface.call("CallOnEvent", jsonString);
                    }
                }else{
                    mWebViewPluginInterface.call("CallOnEvent", jsonString);
                }
            }catch (Exception e){
                Debug.Error("WebView-kb", e);
            }
        }
    }
}
