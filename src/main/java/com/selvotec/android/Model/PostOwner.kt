/*
 * Immutable value record of one ownership entry for a post: current and previous owner, purchase
 * price and timestamps, and the owner's profile details.
 */
package com.selvotec.android.Model

/**
 * The last three fields default to zero, so callers may omit them; the generated equals and copy
 * cover every field.
 */
data class PostOwner (
  val post_id : String,
  val owner_id: String,
  val previous_owner_id: String,
  val buy_price: Double,
  val created_at: String,
  val bought_at: String,
  val account_handle: String,
  val email: String,
  val first_name: String,
  val last_name: String,
  val image: String,
  val owner_type: String,
  val price_type: String,
  val is_creator: Int,
  val is_verify: Int = 0,
  val fee: Double = 0.0,
  val transaction_type : Double = 0.0
)
