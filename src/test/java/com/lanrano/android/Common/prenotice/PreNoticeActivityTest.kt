/*
 * Checks the screen that UnityBridge.ShowPreNotice opens. The list has one row per entry, showing
 * title, description and a required or optional label, and the button after the list finishes the
 * screen.
 */
package com.lanrano.android.Common.prenotice

import android.view.ViewGroup
import android.widget.TextView
import com.lanrano.android.CommonAPI.R
import com.unity3d.player.UnityPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreNoticeActivityTest {
    @Test
    fun showPreNoticeListsOneRowPerEntryAndNextCloses() {
        val main = Robolectric.buildActivity(UnityPlayerActivity::class.java).setup().get()
        // The flags show how they are read: "TRUE" gives the required label and "no" gives the
        // optional one.
        UnityBridge.ShowPreNotice(arrayOf("Camera", "Storage"), arrayOf("Photos", "Files"), arrayOf("TRUE", "no"), 2)
        // Built from the intent UnityBridge started, so the screen's extras are the ones from the
        // call above.
        val screen = Robolectric.buildActivity(PreNoticeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val list = screen.permissionNoticeList
        fun row(i: Int) = listOf(R.id.permissions_adapter_item_title, R.id.permissions_adapter_item_description, R.id.permissions_adapter_item_required)
            .map { list.getChildAt(i).findViewById<TextView>(it).text.toString() }
        assertEquals(2, list.childCount)
        // Each row reads its title, description and label views, in that order.
        assertEquals(listOf("Camera", "Photos", "(필수)"), row(0))
        assertEquals(listOf("Storage", "Files", "(선택)"), row(1))
        (list.parent as ViewGroup).getChildAt(1).performClick()
        // The button is found as the second child of the list's parent, so a layout that moves it
        // breaks this test.
        assertTrue(screen.isFinishing)
    }
}
