/*
 * Holds one hashtag trade entry: its keyword, owner, post and count fields, its bid and price
 * amounts, and its status flags as Int codes. Only the four bid and price amounts are var, so
 * those can change in place while every other field stays fixed.
 */
package com.selvotec.android.Model

/**
 * As a data class, its equals, hashCode and copy use every constructor field. No field has a
 * default, so callers must pass all of them.
 */
data class TradeSearchHastag(

    var bid_amount: Double,
    val follow_status: Int,
    val followers: Long,
    var highest_bid: Double,
    val highestbid_userid: String,
    val interaction: Long,
    val is_pin: Int,
    val is_sold: Int,
    val is_verify: Int,
    val keyword: String,
    val keyword_id: String,
    val owner_account_handle: String,
    val owner_count: Int,
    val owner_full_name: String,
    val owner_id: String,
    val pin_post_id: String,
    var place_bid: Double,
    val post_count: Int,
    var post_data_ask_price: Double,
    val post_id: String,
    val post_image: String,
    val post_trade_id: String,
    val user_id: String,
    val total_available_balance: Int,
    val owner_status: Int,

    val lifetime_earning: Double,
    val last_payout: Double
)
