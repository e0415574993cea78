/*
 * Holds one immutable record of many named values, mostly strings with a few integers and two
 * untyped fields, and has no logic beyond what a Kotlin data class generates.
 */
package com.selvotec.android.Model.Exchange

/**
 * Equality, hashCode, toString and copy are built from all constructor properties. Numeric-looking
 * and time-looking values are kept as strings, so callers must parse them, and both Any fields
 * need a type check before use.
 */
data class demo(
    val amount: String,
    val closing_balance: String,
    val created_at: String,
    val currency_code: String,
    val deducted_amount: String,
    val deducted_currency_code: String,
    val exchange_currency_code: String,
    val exchange_type: String,
    val exchanged_currency_code: String,
    val expires_at: Any,
    val fee: String,
    val fees: String,
    val id: Int,
    val is_active: Int,
    val maker_fee: String,
    val matched_order_id: Int,
    val model: String,
    val order_id: Int,
    val original_order_id: Any,
    val price: String,
    val quantity: String,
    val status: String,
    val taker_fee: String,
    val total: String,
    val transaction_id: String,
    val updated_at: String,
    val user_id: String
)
