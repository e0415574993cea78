/*
 * Wraps one non-null Keyword value in an immutable data holder.
 */
package com.selvotec.android.Model

data class HashtagAnalytic(
        val keyword: Keyword
)
