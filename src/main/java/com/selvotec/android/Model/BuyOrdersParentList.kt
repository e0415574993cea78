/*
 * Describes one order row with model, exchange type, price, quantities, status and an order count.
 */
package com.selvotec.android.Model

data class BuyOrdersParentList(
    val id: Int,
    val model: String,
    val exchange_type: String,
    val price: String,
    val quantity: String,
    val status: String,
    val total_quantity: String,
    val order_count: Int,
    var childOrderList: List<BuyOrdersParentList>
)
