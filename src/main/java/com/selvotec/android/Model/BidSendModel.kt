/*
 * Wraps a list of posts; each post pairs its ask price, image and hashtags with highest, own,
 * amount and rank bid values.
 */
package com.selvotec.android.Model

data class BidSendModel(
    val posts: List<Post>,
) {
    data class Post(
        val post_id: String,
        val ask_price: Double,
        val post_image: String,
        val highest_bid: String,
        val my_bid: String,
        val post_hash_tags: String,
        val bid_amount: Double,
        val bid_rank: Int,
    )
}
