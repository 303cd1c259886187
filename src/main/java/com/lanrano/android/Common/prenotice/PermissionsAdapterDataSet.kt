/*
 * One permission row: its title, its description and whether it is required.
 */
package com.lanrano.android.Common.prenotice

data class PermissionsAdapterDataSet(val title: String, val description: String, val required: Boolean)
