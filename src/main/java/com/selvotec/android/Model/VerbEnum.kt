/*
 * Lists seven action verbs; lowercase constant names make name() return them verbatim.
 */
package com.selvotec.android.Model

enum class VerbEnum {
    watch,
    like,
    share,
    create,
    follow,
    set_ask,
    place_bid
}
