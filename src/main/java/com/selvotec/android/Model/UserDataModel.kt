/*
 * Describes a user record that Gson fills from JSON, where each annotated property accepts its
 * primary key or any listed alternate, so snake_case and camelCase payloads map to the same field,
 * while Gson writes only the primary name. Unannotated properties such as message, post_count or
 * chat_id must match their JSON keys exactly.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

/**
 * isApiLoading is marked transient, so Gson neither reads nor writes it; isStatusChanged lacks
 * that mark and is serialized under its own name.
 */
data class UserDataModel(
    @SerializedName(value = "user_id")
    var userId: String? = null,

    @SerializedName(value = "account_handle", alternate = ["accHandle"])
    var accountHandle: String? = null,

    @SerializedName(value = "email")
    var email: String? = null,

    @SerializedName(value = "firstName", alternate = ["first_name"])
    var firstName: String? = null,

    @SerializedName(value = "lastName", alternate = ["last_name"])
    var lastName: String? = null,

    @SerializedName(value = "image", alternate = ["profilePic"])
    var image: String? = null,

    @SerializedName(value = "isFollow", alternate = ["is_follow"])
    var isFollow: FollowStatus = FollowStatus.UN_FOLLOW,

    @SerializedName(value = "is_blocked")
    var isBlock: Int = 0,

    val message: String,

    val last_message_time: Long? = null,

    @SerializedName(value = "is_verify")
    val isVerified: Int = 0,

    val post_count: String,
    val followings: String,
    val followers: String,
    val chat_id: String,

    @SerializedName(value = "id")
    var id: String? = null,
    @SerializedName(value = "time")
    var time: String? = null,
    @SerializedName(value = "verb")
    var verb: String? = null,
    @SerializedName(value = "to")
    var to: List<String>? = null,

    @Transient
    var isApiLoading: Boolean = false,

    var isStatusChanged: Int = 0
)
