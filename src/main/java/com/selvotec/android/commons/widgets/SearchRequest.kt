/*
 * Pairs a user id with an optional search string; @Keep protects it from code shrinking.
 */
package com.selvotec.android.commons.widgets

import androidx.annotation.Keep

@Keep
data class SearchRequest(
        val user_id: String,
        val search: String? = ""
)
