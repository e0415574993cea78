/*
 * Holds one exchange order as immutable fields: amounts, fees and prices are strings, created_at
 * is a number, and expires_at accepts any type.
 */
package com.selvotec.android.Model.Exchange

/**
 * As a data class, equality, hashCode and copy cover every field, so orders differing only in
 * expires_at are unequal.
 */
data class Orders(
    val closing_balance: String,
    val created_at: Long,
    val deducted_amount: String,
    val deducted_currency_code: String,
    val exchange_currency_code: String,
    val exchange_type: String,
    val expires_at: Any,
    val fee: String,
    val id: Int,
    val fees: String,
    val is_active: Int,
    val maker_fee: String,
    val model: String,
    val original_order_id: String,
    val price: String,
    val quantity: String,
    val status: String,
    val taker_fee: String,
    val transaction_id: String,
    val updated_at: String,
    val user_id: String
)
