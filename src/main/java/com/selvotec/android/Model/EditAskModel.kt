/*
 * Pairs an ask price with the highest bid, both as strings.
 */
package com.selvotec.android.Model

data class EditAskModel(val ask_price: String, val highest_bid: String)
