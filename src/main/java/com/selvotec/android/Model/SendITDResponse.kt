/*
 * Holds one JSON response whose snake_case keys Gson maps onto user details, a wallet address,
 * amount, fee, total amount and a comment.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName

/**
 * Every property has a non-null Kotlin type, but Gson sets fields reflectively, so a missing JSON
 * key can still leave one null.
 */
data class SendITDResponse(@SerializedName("user_id") val userid: String,
                           @SerializedName("first_name") val firstName: String,
                           @SerializedName("last_name") val lastName: String,
                           @SerializedName("handle") val handle: String,
                           @SerializedName("email") val email: String,
                           @SerializedName("wallet_address") val walletAddress: String,
                           @SerializedName("amount") val amount: Double,
                           @SerializedName("fee") val fee: Double,
                           @SerializedName("total_amount") val totalAmount: Double,
                           @SerializedName("comment") val comment: String)
