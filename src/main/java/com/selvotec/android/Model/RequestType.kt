/*
 * Defines four lowercase request-type constants, one of them named all.
 */
package com.selvotec.android.Model

enum class RequestType {
        sent,
        received,
        withdraw,
        all
}
