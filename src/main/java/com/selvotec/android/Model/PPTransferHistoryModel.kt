/*
 * Immutable record of one transfer history entry, holding amounts, rates, fees, identifiers,
 * payment details and status.
 */
package com.selvotec.android.Model

/**
 * Generated equality compares all eighteen fields; created_at and quantity are Long, and status is
 * an Int stored beside a String status_name.
 */
data class PPTransferHistoryModel(
    val created_at: Long,
    val credit_rate: Double,
    val currency_code: String,
    val exchange_currency_code: String,
    val fee_amt: Double,
    val id: String,
    val intent: String,
    val net_amount: Double,
    val payment_created_at: String,
    val payment_mode: String,
    val quantity: Long,
    val ref_id: String,
    val remark: String,
    val status: Int,
    val status_name: String,
    val transfer_type: String,
    val tx_id: String,
    val transaction_charge: Double
)
