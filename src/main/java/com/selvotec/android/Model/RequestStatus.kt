/*
 * Defines four request states whose constant names are capitalized, unlike RequestITDAction's.
 */
package com.selvotec.android.Model

enum class RequestStatus {
        Pending,
        Completed,
        Rejected,
        Cancelled
}
