package com.selvotec.android.Model

import java.util.ArrayList

/**
 * Every constructor parameter except the last six has a default, so WalletTransactionAuthModel()
 * builds an empty transaction list, but a Transaction can only be built with those six supplied.
 */
data class WalletTransactionAuthModel(val transactions : List<Transaction> =ArrayList()){

    /**
     * ActivityCount, ReferalLevel, UserReferred, PaymentMethod, transaction_charge and Task have
     * no defaults and must always be passed. Amounts are Double, while the fee and credit fields
     * are kept as String.
     */
    data class Transaction(
        val transaction_id : String ="",
        val sender_id       : String ="",
        val receiver_id       : String ="",
        val amount       : Double =0.0,
        val NetAmount       : Double =0.0,
        val transaction_type : TransactionSubType = TransactionSubType.D,
        val status    : Int=0,
        val comments : String ="",
        val is_show : Int=0,
        val created_id : String ="",
        val updated_id : String ="",
        val created_at        : String ="",
        val updated_at        : String ="",
        val SenderFirstName : String ="",
        val SenderLastName : String ="",
        val SenderUsername : String ="",
        val ReceiverFirstName : String ="",
        val ReceiverLastName : String ="",
        val ReceiverUsername : String ="",
        val Name : String ="",
        val SenderFees : String ="",
        val ReceiverFees : String ="",
        val Processing : String ="",
        val Merchant : String ="",
        val Reference : String ="",
        val Type : TransactionType = TransactionType.postCharge,
        val OnChain : String ="",
        val time : Long =0,
        val Credit : String ="",
        val ReferenceType : String ="",
        val ActivityCount : Long,
        val ReferalLevel : Long,
        val UserReferred : String,
        val PaymentMethod : String,
        val transaction_charge : Double,
        val Task : String,
    )
}
