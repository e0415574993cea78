/*
 * Holds one keyword's detail record as immutable values: owner, bid and payout amounts, follower
 * and post counts, pinned-post and trade ids, with flags kept as Int.
 */
package com.selvotec.android.Model

/**
 * All 26 properties are non-null without defaults, so every one must be supplied, and equality
 * compares all of them.
 */
data class HashTagDetailedModel(
        val bid_amount: Int,
        val follow_status: Int,
        val followers: Long,
        val highest_bid: Double,
        val highestbid_userid: String,
        val interaction: Long,
        val is_pin: Int,
        val is_sold: Int,
        val is_verify: Int,
        val keyword: String,
        val keyword_id: String,
        val last_payout: Double,
        val lifetime_earning: Double,
        val owner_account_handle: String,
        val owner_count: Int,
        val owner_full_name: String,
        val owner_id: String,
        val pin_post_id: String,
        val place_bid: Double,
        val post_count: Int,
        val post_data_ask_price: Int,
        val post_id: String,
        val post_image: String,
        val post_trade_id: String,
        val total_available_balance: Int,
        val user_id: String
)
