/*
 * Holds hashtag pricing analysis: the current slab range and its price, the owner, sold and trade
 * totals, and the list of slabs.
 */
package com.selvotec.android.Model

data class HashTagAnalysisModel(
    val current_slab: CurrentSlab,
    val current_slab_price: Double,
    val hashtag_owners: Long,
    val hashtag_slabs: List<HashtagSlab>,
    val hashtag_sold: Long,
    val hashtag_trade: Long
) {
    data class CurrentSlab(
        val end_limit: Int,
        val start_limit: Int
    )

    /**
     * One priced range running from start_limit to end_limit.
     */
    data class HashtagSlab(
        val current_slab: Int,
        val end_limit: Int,
        val price: Double,
        val start_limit: Int
    )
}
