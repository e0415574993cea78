/*
 * Describes one ranked trade entry with post and user fields, optional numbers, and nested
 * per-date and per-label counts.
 */
package com.selvotec.android.Model.Trade

/**
 * All fields have defaults, so a no-argument instance is possible; unset numbers stay null.
 */
data class TopTradeChilds(
    var post_id: String = "",
    var user_id: String = "",
    var post_image: String = "",
    var alt_desc: String = "",
    var count: Int? = null,
    var amount: Double? = null,
    var value: Double? = null,
    var url: String = "",
    var user_name: String = "",
    var rank: Int? = null,
    var keyword: String? = null,
    var user: List<Users>? = null,
    var post: List<Posts>? = null
)
{
    data class Users (
        var count: Int,
        var date: String
    )

    data class Posts (
        var count: Int,
        var label: String
    )

}
