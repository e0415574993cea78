/*
 * Immutable holder for one trade order; price and quantities stay strings, id and count are
 * integers.
 */
package com.selvotec.android.Model.Exchange

data class MyTradeOrderModel(
    val exchange_type: String,
    val id: Int,
    val model: String,
    val order_count: Int,
    val price: String,
    val quantity: String,
    val status: String,
    val total_quantity: String
)
