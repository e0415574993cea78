/*
 * Carries exchange and selvotec balances with a message and currency code.
 */
package com.selvotec.android.Model

data class BalanceTransferModel(
    val exchange_balance: Double,
    val message: String,
    val selvotec_balance: Double,
    val currency_code: String
)
