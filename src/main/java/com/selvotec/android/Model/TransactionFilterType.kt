/*
 * Lists the transaction filter kinds. The names mix snake_case and camelCase, so use them exactly
 * as written.
 */
package com.selvotec.android.Model

enum class TransactionFilterType {

    earnings,
    off_chain_sent,
    off_chain_receive,
    content_trade_buy,
    content_trade_sell,
    on_chain_sent,
    on_chain_receive,
    all,
    ftueEarnings,
    referral,
    postCharge,
    exchange_sent,
    exchange_receive,
    withdraw,
    deposit,


}
