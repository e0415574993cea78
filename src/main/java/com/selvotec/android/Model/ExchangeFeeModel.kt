/*
 * Holds one trade fee, carried as a string, not a number.
 */
package com.selvotec.android.Model

data class ExchangeFeeModel(
    val trade_fee: String
)
