@file:JvmName("WebViewActivityKt")

package com.lanrano.android.CommonAPI.WebView

/**
 * Request and result codes shared with callers. 2000 means the return URL was reached, and 2001
 * means the user dismissed the page.
 */
val REQUEST_CODE_DEFAULT = 1000
val RESULT_CODE_RETURN_URL_OK = 2000
val RESULT_CODE_USER_DISMISS = 2001

val TAG = "WebViewActivity"
