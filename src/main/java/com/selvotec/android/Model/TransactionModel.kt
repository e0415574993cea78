/*
 * Holds a single rate together with a list of payment methods.
 */
package com.selvotec.android.Model

data class TransactionModel(
    val payment_methods: List<PaymentMethods>,
    val rate: Double
) {
    /**
     * Each payment method carries separate deposit and withdrawal fees.
     */
    data class PaymentMethods(
        val deposit_fee: Double,
        val name: String,
        val payment_code: String,
        val withdraw_fee: Double
    )
}
