/*
 * Holds a name and handle together with a wallet address string.
 */
package com.selvotec.android.Model

data class QrCodeModel(
    val name: String,
    val wallet_address: String,
    val handle: String,
)
