/*
 * Holds PayPal configuration values as strings: client id and secret, merchant name and mode.
 */
package com.selvotec.android.Model

data class PaypalConfigModel(
    val client_id: String,
    val merchant_name: String,
    val client_secret: String,
    val paypal_mode: String
)
