package com.selvotec.android.Model

// Edit Ask Request
data class BidEditAskRequest(
    val post_id: String,
    val ask_price: String
)
