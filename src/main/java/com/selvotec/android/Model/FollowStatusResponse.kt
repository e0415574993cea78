/*
 * Holds a follow-status reply parsed by Gson, plus the nested request body that is sent to change
 * that status.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

data class FollowStatusResponse (
        @SerializedName("follow_status") val followStatus : FollowStatus = FollowStatus.UN_FOLLOW,
        @SerializedName("message") val message : String,
        @SerializedName("target_user_id") val targetUserId : String,
        @SerializedName("keyword_id") val keyword_id : String
) {
        /**
         * With no annotations here, Gson writes these snake_case property names as they stand.
         */
        data class FollowRequest(
                val user_id : String,
                val keyword_id : String,
                val follow_status : Int
        )
}
