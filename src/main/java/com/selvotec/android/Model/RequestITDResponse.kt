/*
 * Holds one request record: sender and receiver ids, currency type, amount, fees, a RequestStatus
 * value, and string timestamps.
 */
package com.selvotec.android.Model

data class RequestITDResponse(
        val _id: String,
        val currencyType: String,
        val status: RequestStatus,
        val createdAt: String,
        val senderId: String,
        val receiverId: String,
        val amount: Double,
        val fees: Double,
        val meta_details: MetaDetails,
        val __v: Int,
        val updatedAt: String
)
