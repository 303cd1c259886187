/*
 * Fills a RecyclerView with one row per permission entry, each showing a title, a description and
 * a required or optional label. Layout and view IDs are looked up by resource name at runtime
 * instead of through generated constants, so those named resources must exist in the host app's
 * package. Rows map one-to-one to positions in the data array.
 */
package com.lanrano.android.Common.prenotice

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PermissionsAdapter(private val activity: Activity, private val dataSet: Array<PermissionsAdapterDataSet>) : RecyclerView.Adapter<PermissionsAdapter.ViewHolder>() {
    /**
     * Finds the three text views once, when the row is created, so binding only sets text. It
     * takes the adapter so it can reach that adapter's activity resources.
     */
    class ViewHolder(parent: PermissionsAdapter, view: View) : RecyclerView.ViewHolder(view) {
        val titleTextView: TextView
        val descriptionTextView: TextView
        val requiredTextView: TextView

        init {
            val titleTextViewID = parent.activity.resources.getIdentifier("permissions_adapter_item_title", "id", parent.activity.packageName)
            val descriptionTextViewID = parent.activity.resources.getIdentifier("permissions_adapter_item_description", "id", parent.activity.packageName)
            val requiredTextViewID = parent.activity.resources.getIdentifier("permissions_adapter_item_required", "id", parent.activity.packageName)

            titleTextView = view.findViewById<TextView>(titleTextViewID)
            descriptionTextView = view.findViewById<TextView>(descriptionTextViewID)
            requiredTextView = view.findViewById<TextView>(requiredTextViewID)
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Shows one of two fixed labels, chosen by the row's required flag.
        viewHolder.requiredTextView.text = if (dataSet[position].required) "(필수)" else "(선택)"
        viewHolder.titleTextView.text = dataSet[position].title
        viewHolder.descriptionTextView.text = dataSet[position].description
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): PermissionsAdapter.ViewHolder {
        val id = activity.resources.getIdentifier("view_permissions_adapter_item", "layout", activity.packageName)
        val view = LayoutInflater.from(viewGroup.context).inflate(id, viewGroup, false)

        return ViewHolder(this, view)
    }
}
