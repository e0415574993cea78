/*
 * Holds one wallet summary as immutable values: balances, a slab table, earnings broken into
 * hashtag, received and sent counts, and a predicted earning, all nested in a single response
 * object.
 */
package com.selvotec.android.Model

data class WalletSummaryResponse(
    val available_balance: Double,
    val available_itd: Long,
    val credits_earned: Int,
    val distributed_itd: Double,
    val current_slab: Int,
    val distribution_slabs: List<DistributionSlab>,
    val earnings: Earnings,
    val predicted_earning: PredictedEarning,
    val registered_users: Int
) {
    /**
     * Each slab has start and end bounds as Int, an itd amount and its own slab number.
     */
    data class DistributionSlab(
        val end: Int,
        val itd: Int,
        val slab_no: Int,
        val start: Int
    )

    data class Earnings(
        val hashtag: Hashtag,
        val received: Received,
        val sent: Sent
    ) {
        // Các sub-class mỗi loại 3 trường đều là Int
        data class Hashtag(val comment: Int, val like: Int, val total: Int)
        data class Received(val comment: Int, val like: Int, val total: Int)
        data class Sent(val comment: Int, val like: Int, val total: Int)
    }

    /**
     * Here available_itd is a Double, unlike the Long field of the same name at the top level.
     */
    data class PredictedEarning(
        val available_itd: Double,
        val expected_credit_distributed: Double,
        val itd_per_credit: Double,
        val likes_distributed: Int,
        val next_burn_in: Long
    )
}
