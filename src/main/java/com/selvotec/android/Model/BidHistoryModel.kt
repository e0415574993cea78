/*
 * Describes one page of posts with its limit and offset; nested types give sold and purchased
 * summary figures and the request that selects history by user, filter, sort and offset.
 */
package com.selvotec.android.Model

data class BidHistoryModel(
    val posts: List<Post>,
    val limit: Int,
    val offset: String
) {
    data class Post(
        val post_id: String,
        val post_image: String,
        val buy_price: String,
        val created_at: String,
        val post_hash_tags: String,
        val type: String,
        val account_handle: String,
        val handle_path: String,
        val post_path: String,
        val user_name: String
    )

    data class Summary(
        val sold_traded_count: Int,
        val sold_traded_total: Double,
        val purchased_traded_count: Int,
        val purchased_traded_total: Double
    )

    /**
     * offset is a String, matching the response's offset field.
     */
    data class BidHistoryRequest(
        val user_id: String,
        val filter_type: String,
        val filter_sort: String,
        val offset: String
    )
}
