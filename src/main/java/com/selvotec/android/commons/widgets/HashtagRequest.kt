/*
 * Kept request body that pairs a user id with a search text.
 */
package com.selvotec.android.commons.widgets

import androidx.annotation.Keep

@Keep
data class HashtagRequest(val user_id: String, val search: String)
