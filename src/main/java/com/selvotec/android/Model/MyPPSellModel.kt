/*
 * Carries currency_code, payment_mode and paypal_id strings with a Double quantity.
 */
package com.selvotec.android.Model

data class MyPPSellModel(val currency_code:String,val payment_mode:String,val paypal_id:String,val quantity:Double)
