/*
 * Immutable data class for a server reply carrying balances, currency, message and transaction id.
 */
package com.selvotec.android.Model

data class PPServerResModel(
    val currency_code: String,
    val exchange_balance: String,
    val message: String,
    val selvotec_balance: Double,
    val transaction_id: String
)
