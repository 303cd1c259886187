/*
 * Carries page events from the web view back to the platform layer. call posts to the UI thread,
 * wraps the text as a JSON object whose "success" is the string "true" and whose "msg" holds the
 * message, and invokes the named method through IMethodInvoker.
 */
package com.lanrano.android.CommonAPI.WebView;

import com.lanrano.android.Common.Platform.IMethodInvoker;
import com.lanrano.android.Common.Platform.PlatformManager;

import org.json.JSONException;
import org.json.JSONObject;

class WebViewPluginInterface
{
    private WebViewPlugin mPlugin;
    private IMethodInvoker mPlatform;

    public WebViewPluginInterface(WebViewPlugin plugin, IMethodInvoker platform) {
        this.mPlugin = plugin;
        this.mPlatform = platform;
    }

    public void call(final String method, final String message)
    {
        PlatformManager.getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Events that arrive after Destroy, or before Init has built the view, are
                // dropped.
                if (mPlugin.IsInitialized())
                {
                    JSONObject res = new JSONObject();
                    try
                    {
                        res.put("success", "true");
                        // A null message removes the key, so "msg" is then absent.
                        res.put("msg", message);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }

                    mPlatform.invokeMethod(method, res);
                }
            }
        });
    }
}
