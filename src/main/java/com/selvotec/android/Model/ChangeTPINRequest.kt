/*
 * Holds old, new and confirmed TPIN strings; @Keep stops code shrinking from removing or renaming
 * the class.
 */
package com.selvotec.android.Model

import androidx.annotation.Keep

@Keep
data class ChangeTPINRequest(
    val old_tpin: String,
    val tpin: String,
    val confirm_tpin: String
)
