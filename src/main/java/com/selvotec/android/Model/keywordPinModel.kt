/*
 * Immutable holder for a pin reply: message text, Int pin state, image string.
 */
package com.selvotec.android.Model

data class keywordPinModel (val message: String,
val is_pin: Int,
val pin_image: String)
