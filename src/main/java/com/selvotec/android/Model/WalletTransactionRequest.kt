/*
 * Groups the from, to, type, contact, offset and currency values into one request object.
 */
package com.selvotec.android.Model

data class WalletTransactionRequest (
    val from:String,
    val to:String,
    val trx_type:String,
    val contact_user_id:String,
    val offset: Int,
    val currency_code: String)
