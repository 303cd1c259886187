/*
 * Opens the system's file picker for the overlay's file input and answers
 * WebViewPlugin.filePathCallbackLollipop once, with the chosen files or null when cancelled.
 */
package com.lanrano.android.CommonAPI.WebView

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class NTFileChooserActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Asks for any openable content of any MIME type, and lets the user pick several files.
        val picker = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        startActivityForResult(Intent.createChooser(picker, null), REQUEST_CODE_DEFAULT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val clip = data?.clipData
        val uris = when {
            // A cancel, or a result with no intent, gives null, which tells the page that no file
            // was chosen.
            resultCode != RESULT_OK || data == null -> null
            // A multiple pick arrives in clipData with one Uri per item. A single pick arrives in
            // data.
            clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
            else -> data.data?.let { arrayOf(it) }
        }
        WebViewPlugin.filePathCallbackLollipop?.onReceiveValue(uris)
        // Cleared after its one answer, so a later result cannot reach a callback that has already
        // been answered.
        WebViewPlugin.filePathCallbackLollipop = null
        finish()
    }
}
