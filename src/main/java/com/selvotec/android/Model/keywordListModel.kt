/*
 * Holds one page of keyword results with counts; each entry starts unfollowed with change flag 0,
 * and both stay mutable.
 */
package com.selvotec.android.Model

data class keywordListModel(
    val keyword_count: Int,
    val list: List<keywordList>,
    val total_page: Int
) {
    data class keywordList(
        val keyword_id: String,
        val keyword: String,
        val created_at: Int,
        var follow_status: FollowStatus = FollowStatus.UN_FOLLOW,
        val post_count: Int,
        var isStatusChanged: Int = 0

    )
}
