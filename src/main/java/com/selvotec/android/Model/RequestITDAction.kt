/*
 * Defines three actions whose constant names are the lowercase words approve, reject and cancel.
 */
package com.selvotec.android.Model

enum class RequestITDAction {
        approve,
        reject,
        cancel
}
