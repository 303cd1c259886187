/*
 * Shows a permission notice screen built from three parallel arrays in the launching intent, and
 * closes when the next action fires.
 */
package com.lanrano.android.Common.prenotice

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.Window
import androidx.recyclerview.widget.RecyclerView

class PreNoticeActivity : Activity() {
    /**
     * Lazy so that the lookup runs only after setContentView. If it were resolved earlier, it
     * would find no view.
     */
    val permissionNoticeList by lazy {
        findViewById<RecyclerView>(
            resources.getIdentifier(
                "permission_notice_list",
                "id",
                packageName
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val titles = intent.getStringArrayExtra("titles")
        val descriptions = intent.getStringArrayExtra("descriptions")
        val requires = intent.getBooleanArrayExtra("requires")

        setContentView(resources.getIdentifier("activity_permission_notice", "layout", packageName))

        if (titles != null && descriptions != null && requires != null) {
            // The titles array sets the row count, so descriptions and requires need at least as
            // many entries. If any array is missing, no adapter is set.
            permissionNoticeList.adapter = PermissionsAdapter(this, List(titles.size) { index ->
                PermissionsAdapterDataSet(
                    titles[index],
                    descriptions[index],
                    requires[index]
                )
            }.toTypedArray())
        }
    }

    fun onNextClicked(view: View) {
        finish()
    }
}
