/*
 * Lists eight transaction states, with ordinals following declaration order.
 */
package com.selvotec.android.Model

enum class TransactionStatus() {
    Approved,
    Rejected,
    Cancelled,
    None,
    Completed,
    Confirmed,
    UnConfirmed,
    Pending

}
