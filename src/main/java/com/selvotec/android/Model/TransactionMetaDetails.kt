/*
 * Holds descriptive details for one transaction as plain values. Only rate has a default, an empty
 * string, so every other field must be supplied.
 */
package com.selvotec.android.Model

data class TransactionMetaDetails(
    val merchantName: String, val userType: String,
    val earningType: String,
    val interactionType: String,
    val appId: String,
    val postId: String,
    val deviceDetails: String,
    val ip: String,
    val country: String,
    val fee: Double,
    val city: String,
    val rate: String = "",
    val mode: String,
    val device: String
)
