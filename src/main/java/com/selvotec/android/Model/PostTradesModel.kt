/*
 * Immutable value record of one trade on a post, pairing the post and its bid with the selling and
 * buying users' profiles.
 */
package com.selvotec.android.Model

/**
 * No field has a default, so every value must be supplied; bid_amount is kept as text while
 * updated_at is an integer.
 */
data class PostTradesModel(
    val user_handle: String,
    val post_image: String,
    val post_id: String,
    val post_type: String,
    val post_hash_tags : String,
    val bid_amount: String,
    val bid_status: String,
    val updated_at: Int,
    val post_url: String,
    val sold_username: String,
    val sold_image: String,
    val sold_handle : String,
    val purchase_username: String,
    val purchase_image : String,
    val purchase_handle : String
)
