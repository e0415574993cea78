/*
 * Wraps a mutable list of wallet transactions; both id strings default to null.
 */
package com.selvotec.android.Model

data class TransactionsResponse(
    val transactions : MutableList<WalletTransaction>,
    val last_on_id : String? = null,
    val last_off_id : String? = null
)
