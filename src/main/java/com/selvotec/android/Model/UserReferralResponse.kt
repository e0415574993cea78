package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

/**
 * Referral summary; counts are Int while ITD and credit amounts are Double, so fractional earnings
 * survive parsing.
 */
data class UserReferralResponse(
    @SerializedName("total") val totalUserReferred: Int,
    //total ITD earned till date
    @SerializedName("ItdEarnedTillDate") val totalEarnedITD: Double,
    //credit earned today
    @SerializedName("creditEarnedToday") val creditEarnedToday: Double,
    //total credit earned till last date
    @SerializedName("totalCreditEarnedTillLastDate") val totalCreditEarned: Double,
    @SerializedName("invite_code") val inviteCode: String,
    @SerializedName("url") val url: String
    )
