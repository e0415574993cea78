/*
 * Pairs a message string with a trxn_id string.
 */
package com.selvotec.android.Model

data class SellUSDCreditModel(
    val message: String,
    val trxn_id: String
)
