/*
 * Holds a titled count and the period choices for a spinner, which default to five entries from
 * Day to All.
 */
package com.selvotec.android.Model.Trade

data class TradeSummaryModel(
        val title: String? = null,
        val count: Long? = null,

        // spinner
        var spinnerPopulate: List<String> = listOf(
                "Day",
                "Weekly",
                "Monthly",
                "Yearly",
                "All"
        )

)
