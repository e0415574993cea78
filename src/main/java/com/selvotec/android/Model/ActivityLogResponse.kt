/*
 * Wraps a list of activity log entries with a page count, defaulting to an empty list and zero
 * pages.
 */
package com.selvotec.android.Model

data class ActivityLogResponse(val list: MutableList<ActivityLog> = mutableListOf(), val total_pages: Int = 0)
