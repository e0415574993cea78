/*
 * Holds one keyword's details, owner, follow, bid and post values as a data class, so equality,
 * hashing and copy cover every constructor field.
 */
package com.selvotec.android.Model

/**
 * Only bid_amount, highest_bid and post_data_ask_price are var and can change after construction;
 * post_trade_id and user_id take any non-null value.
 */
data class KeywordDetailsModel(
    var bid_amount: Double,
    val follow_status: FollowStatus,
    val followers: Int,
    var highest_bid: Double,
    val highestbid_userid: String,
    val image: String,
    val interaction: String,
    val is_pin: Int,
    val is_sold: Int,
    val is_verify: Int,
    val keyword: String,
    val keyword_id: String,
    val owner_account_handle: String,
    val owner_full_name: String,
    val owner_id: String,
    val pin_post_id: String,
    val place_bid: Int,
    val post_count: Int,
    var post_data_ask_price: Double,
    val post_id: String,
    val post_trade_id: Any,
    val user_id: Any,
    val post_image: String
)
