/*
 * Holds a bid result: the placed amount as a Double, a message and the highest bid as a String.
 */
package com.selvotec.android.Model

data class PlaceBidModel(
    val placed_bid: Double,
    val message: String,
    val highest_bid:String,
    val data: original
) {
    /**
     * The balances are read through data.original.
     */
    data class original(
        val original: BidPlaced
    ) {
        data class BidPlaced(
            val total_available_balance: Double,
            val approximate_balance: Double
        )
    }
}
