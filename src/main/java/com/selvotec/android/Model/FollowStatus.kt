/*
 * Three follow states, each with an int value; Gson names them by those digits.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

enum class FollowStatus(val value: Int) {
    @SerializedName("1")
    UN_FOLLOW(1),

    @SerializedName("2")
    FOLLOW(2),

    @SerializedName("3")
    REQUESTED(3),
}
