/*
 * Wraps a single message string.
 */
package com.selvotec.android.Model

data class EmailRespModel(
    val message: String
)
