/*
 * Immutable data holders for received bids: a response that pairs a list of posts with aggregate
 * summary counts and totals, and two request bodies, one for listing received bids and one for
 * accepting a bid. Data-class equality, copying and toString are the only behaviour.
 */
package com.selvotec.android.Model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class BidReceivedModel(
    val posts: List<Post>,
    val summary: Summary
) {
    data class Post(
        val post_id: String,
        val ask_price: Double,
        val post_image: String,
        val highest_bid: String,
        val post_hash_tags: String,
        val bid_received: Double,
        val buyer_id: String,
    ) {
        data class HighestBid(
            val id: Int,
            val bid_amount: Double,
            val account_id: String,
            val account_handle: String,
            val account_name: String,
            val account_image: String,
        )
    }

    /**
     * Only this nested type implements Serializable, so it alone can go through Java object
     * serialization, and its fields must stay serializable types.
     */
    data class Summary(
        val bid_sent_count: Int,
        val bid_sent_total: Double,
        val bid_received_count: Int,
        val bid_received_total: Double,
        val traded_count: String,
        val traded_total: Double,
        val sold_traded_count: Int,
        val sold_traded_total: Double,
        val purchased_traded_count: Int,
        val purchased_traded_total: Double,
    ) : Serializable

    /**
     * The offset is carried as a String rather than a number.
     */
    data class BidReceivedRequest(
        val filter_by: String,
        val offset: String,
    )

    /**
     * Names the bid to accept by the same post_id and buyer_id values that Post carries.
     */
    data class BidAcceptRequest(
        val post_id: String,
        val buyer_id: String,
    )
}
