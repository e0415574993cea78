/*
 * Holds one payment record, keeping every field as a non-null String, amounts and quantity
 * included.
 */
package com.selvotec.android.Model

/**
 * No parameter has a default, so a caller must pass all thirteen values, including fee_amt beside
 * amount.
 */
data class MyPPModel (val amount:String,
                      val create_time:String,
                      val currency_code:String,
                      val exchange_currency_code:String,
                      val id:String,
                      val intent:String,
                      val order_id:String,
                      val payment_mode:String,
                      val response_type:String,
                      val short_description:String,
                      val state:String,
                      val quantity:String,
                      val fee_amt:String)
