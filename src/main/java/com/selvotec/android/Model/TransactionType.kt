/*
 * Lists nine transaction kinds with lowercase names, so valueOf needs matching case.
 */
package com.selvotec.android.Model

enum class TransactionType {
    send,
    bid,
    ftueEarnings,
    referral,
    earnings,
    postCharge,
    transfer,
    deposit,
    withdraw
}
