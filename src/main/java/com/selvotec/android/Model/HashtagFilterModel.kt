/*
 * Holds one page of hashtag keyword entries, each linked to a post, plus the total number of
 * pages.
 */
package com.selvotec.android.Model

data class HashtagFilterModel(
    val list: List<HashtagFilterList>,
    val total_page: Int
) {
    /**
     * One keyword entry with its post, bid, ask price, highest bidder and sold flag.
     */
    data class HashtagFilterList(
        val bid_amount: Double,
        val count: Long,
        val highest_bid: Double,
        val highestbid_userid: String,
        val is_sold: Int,
        val keyword: String,
        val keyword_id: String,
        val owner_id: String,
        val place_bid: Double,
        val post_data_ask_price: Double,
        val post_id: String,
        val post_image: String,
        val post_trade_id: String
    )
}
