/*
 * Holds one account's profile data, with counts stored as Long values and flags such as is_blocked
 * stored as Int values.
 */
package com.selvotec.android.Model

/**
 * Only is_follow, is_blocked, is_mute and is_verify are var, so they can change on an existing
 * instance; description is the only nullable field.
 */
data class AccountDetails(
    val user_id: String,
    val account_handle: String,
    val email: String,
    val first_name: String,
    val last_name: String,
    val image: String,
    val post_count: Long,
    val traded_post_count: Long,
    val followed_hashtags: Long,
    val hashtag_count:Long,
    val followers: Long,
    val description: String?,
    val followings: Long,
    var is_follow: FollowStatus,
    var is_blocked: Int,
    val is_private: Int,
    var is_mute: Int,
    var is_verify: Int

)
