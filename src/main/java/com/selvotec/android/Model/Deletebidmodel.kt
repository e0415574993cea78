/*
 * Pairs a returned balance string with an integer bid amount.
 */
package com.selvotec.android.Model

data class Deletebidmodel(
    val return_bal: String,
    val bid_amount: Int

)
