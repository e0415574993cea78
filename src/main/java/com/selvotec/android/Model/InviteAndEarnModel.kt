/*
 * Plain mutable data holding invite-and-earn counts and earnings, split into level 1 and above
 * level 1, plus a per-level breakdown.
 */
package com.selvotec.android.Model

data class InviteAndEarnModel(
    var above_level_1_accepted: Long,
    var above_level_1_converted: Long,
    var above_level_1_earning: Double,
    var level_1_accepted: Long,
    var level_1_converted: Long,
    var level_1_earning: Double,
    var invite_link: String,
    var message: String,
    var level_earning: List<LevelEarning>
) {
    /**
     * Element type of level_earning, one row of level, rewards, total and users.
     */
    data class LevelEarning(
        var level: Int,
        var rewards: Double,
        var total: Double,
        var users: Long
    )
}
