/*
 * Describes a request between a sender and a receiver, with amount, fees, both parties' names and
 * timestamps; every field has a default, so an empty instance can be built.
 */
package com.selvotec.android.Model

/**
 * Name, ReceiverUsername and isRequestActionInProgress are var and can change after construction;
 * isRequestActionInProgress is still a constructor property, so it takes part in equals and copy.
 */
data class WalletRequest(
    val id: String? = null,
    val sender_id: String? = null,
    val receiver_id: String? = null,
    val merchant_id: String? = null,
    var Name: RequestStatus? = null,
    val senderId: String? = null,
    val comment: String? = null,
    val reason: String? = null,
    val amount: Double? = null,
    val time: Long? = null,
    val processing_fees: Double = 0.0,
    val sender_fees: Double = 0.0,
    val receiver_fees: Double = 0.0,
    val SenderFirstName: String? = null,
    val SenderLastName: String? = null,
    val SenderUsername: String? = null,
    val ReceiverFirstName: String? = null,
    val ReceiverLastName: String? = null,
    var ReceiverUsername: String? = null,
    val created_at: String? = null,
    val updated_at: String? = null,
    // Local UI state, not serialized
    @Transient var isRequestActionInProgress: Boolean = false
)
