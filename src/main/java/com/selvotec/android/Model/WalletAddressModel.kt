/*
 * Wraps a single wallet address string as a one-field data class.
 */
package com.selvotec.android.Model

data class WalletAddressModel(
  val wallet_address:String
)
