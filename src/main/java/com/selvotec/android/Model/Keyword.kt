/*
 * Immutable data describing a keyword with its owner, bid figures, follower, interaction and post
 * counts, and a linked post, with equality and hashing generated from all fields.
 */
package com.selvotec.android.Model

/**
 * Every property is a val, so a changed value needs copy() to produce a new instance.
 */
data class Keyword(
    val bid_amount: Double,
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
    val owner_account_handle: String,
    val owner_full_name: String,
    val owner_id: String,
    val pin_post_id: String,
    val place_bid: Int,
    val post_count: Int,
    val post_data_ask_price: Double,
    val post_id: String,
    val post_image: String,
    val post_trade_id: String,
    val total_available_balance: Int,
    val user_id: String
)
