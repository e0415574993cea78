/*
 * Holds mutable trade and hashtag fees, each split between receiver and sender.
 */
package com.selvotec.android.Model

data class TradeFeeModel(
    var trade_fees_receiver:Double,
    var trade_fees_sender:Double,
    var hashtag_fees_receiver:Double,
    var hashtag_fees_sender:Double
)
