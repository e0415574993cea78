/*
 * Identifies a bid for deletion by post id, buy price and buyer id.
 */
package com.selvotec.android.Model

data class DeleteBidRequest(
    val postId: String,
    val buyPrice: String,
    val buyerId: String)
