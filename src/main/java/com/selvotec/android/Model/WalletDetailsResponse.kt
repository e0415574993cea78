/*
 * Carries a value string together with a user's names and wallet address.
 */
package com.selvotec.android.Model

data class WalletDetailsResponse(
  val value:String,
  val Username:String,
  val Firstname:String,
  val Lastname:String,
  val Walletaddress:String
)
