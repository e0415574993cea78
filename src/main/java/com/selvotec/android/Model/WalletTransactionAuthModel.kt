/*
 * Models a wallet transaction response as a list of nested Transaction records whose fields carry
 * Gson SerializedName annotations. Annotated properties are read from capitalized JSON keys such
 * as NetAmount or SenderFees, while unannotated ones like transaction_id, amount and time take
 * their key from the Kotlin property name. Each Transaction holds sender and receiver details,
 * amounts, fee strings and two enum-typed kinds.
 */
package com.selvotec.android.Model

import com.google.gson.annotations.SerializedName
import java.util.ArrayList

/**
 * The transactions list defaults to an empty ArrayList, so an instance built in Kotlin without
 * arguments holds zero transactions rather than null. Inside Transaction, transaction_type falls
 * back to TransactionSubType.D and type to TransactionType.postCharge. Because six parameters lack
 * defaults, callers must supply at least those six values to construct a Transaction directly.
 */
data class WalletTransactionAuthModel(val transactions : List<Transaction> =ArrayList()){

    /**
     * activityCount, referalLevel, userReferred, paymentMethod, transaction_charge and task have
     * no defaults and must always be passed. Amounts are Double, while the fee and credit fields
     * are kept as String.
     */
    data class Transaction(
        val transaction_id : String ="",
        val sender_id       : String ="",
        val receiver_id       : String ="",
        val amount       : Double =0.0,
        @SerializedName("NetAmount")
        val netAmount       : Double =0.0,
        val transaction_type : TransactionSubType = TransactionSubType.D,
        val status    : Int=0,
        val comments : String ="",
        val is_show : Int=0,
        val created_id : String ="",
        val updated_id : String ="",
        val created_at        : String ="",
        val updated_at        : String ="",
        @SerializedName("SenderFirstName")
        val senderFirstName : String ="",
        @SerializedName("SenderLastName")
        val senderLastName : String ="",
        @SerializedName("SenderUsername")
        val senderUsername : String ="",
        @SerializedName("ReceiverFirstName")
        val receiverFirstName : String ="",
        @SerializedName("ReceiverLastName")
        val receiverLastName : String ="",
        @SerializedName("ReceiverUsername")
        val receiverUsername : String ="",
        @SerializedName("Name")
        val name : String ="",
        @SerializedName("SenderFees")
        val senderFees : String ="",
        @SerializedName("ReceiverFees")
        val receiverFees : String ="",
        @SerializedName("Processing")
        val processing : String ="",
        @SerializedName("Merchant")
        val merchant : String ="",
        @SerializedName("Reference")
        val reference : String ="",
        @SerializedName("Type")
        val type : TransactionType = TransactionType.postCharge,
        @SerializedName("OnChain")
        val onChain : String ="",
        val time : Long =0,
        @SerializedName("Credit")
        val credit : String ="",
        @SerializedName("ReferenceType")
        val referenceType : String ="",
        @SerializedName("ActivityCount")
        val activityCount : Long,
        @SerializedName("ReferalLevel")
        val referalLevel : Long,
        @SerializedName("UserReferred")
        val userReferred : String,
        @SerializedName("PaymentMethod")
        val paymentMethod : String,
        val transaction_charge : Double,
        @SerializedName("Task")
        val task : String,
    )
}
