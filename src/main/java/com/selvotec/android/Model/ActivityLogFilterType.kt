/*
 * Lists the four kinds used to tag and filter activity log entries.
 */
package com.selvotec.android.Model

enum class ActivityLogFilterType{
    trade,like,comment,all
}
