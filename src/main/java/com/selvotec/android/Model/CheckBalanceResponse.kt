/*
 * Maps a balance response with Gson; each @SerializedName fixes the JSON key, so Kotlin names such
 * as totalIncome can differ from the wire names.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

/**
 * Amounts are Double, while credit counts, activity counts and nextBurnIn are Long; currency_rate
 * arrives as a String, so callers must parse it before any arithmetic.
 */
data class CheckBalanceResponse(
    @SerializedName("user_id")
    val user_id: String,

    @SerializedName("blocked_balance")
    val blocked_balance: Double,

    @SerializedName("total_income")
    val totalIncome: Double,

    @SerializedName("total_expense")
    val totalExpense: Double,

    @SerializedName("total_available_balance")
    val totalAvailableBalance: Double,

    @SerializedName("todays_credits_earned")
    val todaysCreditsEarned: Long,

    @SerializedName("currency_converted_amount")
    val currencyConvertedAmount: Double,

    @SerializedName("currency_type")
    val currency_type: String,

    @SerializedName("currency_rate")
    val currency_rate: String,

    @SerializedName("next_burn_in")
    val nextBurnIn: Long,
    @SerializedName("consumed_activity")
    val consumed_activity: Long,
    @SerializedName("total_available_activity")
    val total_available_activity: Long,
    @SerializedName("approximate_balance")
    val approximate_balance: Double,

    @SerializedName("received_activity")
    val received_activity: Long,


)
