/*
 * Holds one wallet transaction with the sender's and receiver's ids, handles and names, its type,
 * status, amount, and meta details.
 */
package com.selvotec.android.Model

/**
 * Only confirmations has a default, 0, so every other field must be supplied at construction.
 */
data class WalletTransaction (
    val _id: String,
    val receiver: String,
    val receiverUserId: String,
    val sender: String,
    val senderUserId: String,
    val transactionType: TransactionType,
    val createdAt: String,
    val status: String,
    val amount: Double,
    val remark: String,
    val confirmations: Int = 0,
    val metaDetails: TransactionMetaDetails,
    val receiverName: String,
    val address: String,
    val receiverHandle: String,
    val senderHandle: String,
    val label: String,
    val transactionId: String
)
