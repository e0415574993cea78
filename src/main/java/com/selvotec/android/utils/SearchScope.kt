/*
 * Defines three constants naming the scope a search covers.
 */
package com.selvotec.android.utils

enum class SearchScope {
    all,
    post,
    hashtag
}
