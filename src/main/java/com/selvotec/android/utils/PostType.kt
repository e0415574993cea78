package com.selvotec.android.utils

/**
 * Kinds of post list. The lower-case name is written into server paths as it stands.
 */
enum class PostType {
    none, ftue, ftuemypost, image, keyword, mypost, postgrid, purchased, shared, sold, text, traded
}
