/*
 * Marks the object that owns an NTWebView and receives its events; WebViewPlugin implements it.
 */
package com.lanrano.android.CommonAPI.WebView

interface NTWebViewListener
