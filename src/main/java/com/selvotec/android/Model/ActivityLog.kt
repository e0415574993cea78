/*
 * Describes one activity log entry, tagged with a filter type and a post_id.
 */
package com.selvotec.android.Model

data class ActivityLog(
    val activity: String,
    val type: ActivityLogFilterType,
    val post_id: String,
    val timestamp: Int,
    val date: String
)
