/*
 * Carries a post_id and a bid_amount, both required and both held as strings.
 */
package com.selvotec.android.Model

data class PlaceBidRequest(val post_id:String, val bid_amount:String)
