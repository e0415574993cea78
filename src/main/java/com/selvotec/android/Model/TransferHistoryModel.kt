/*
 * Describes one transfer record. Amount and fees are strings while id and created_at are Ints, so
 * arithmetic needs parsing.
 */
package com.selvotec.android.Model

data class TransferHistoryModel(
    val amount: String,
    val created_at: Int,
    val currency_code: String,
    val exchange_currency_code: String,
    val fees: String,
    val id: Int,
    val payment_method: String,
    val ref_id: String,
    val remarks: String,
    val status: String,
    val transfer_type: String,
    val tx_id: String
)
