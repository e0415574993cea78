/*
 * Pairs a message string with a list of GetAccountDeactivation entries.
 */
package com.selvotec.android.Model

data class ReportPostReasons(
    val message: String,
    val data: List<GetAccountDeactivation>
)
