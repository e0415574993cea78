/*
 * Exposes existing static helpers as Kotlin top-level and extension functions. Each only forwards
 * its arguments, so a caller can write context.getEncryptedString(key) or
 * R.dimen.x.dimenResToPixels(context) and get the same result as the static call.
 */
package com.selvotec.android.Constants

import android.content.Context

/**
 * Kotlin forms of the AppPreferences, AppUtils and DimensionUtils helpers.
 */
fun Context.getEncryptedString(key: String): String = AppPreferences.getEncryptedString(this, key)

fun Context.setEncryptedString(key: String, value: String?) = AppPreferences.setEncryptedString(this, key, value)

fun getIntWithDefault(context: Context, key: String, defaultValue: Int): Int =
    AppPreferences.getIntWithDefault(context, key, defaultValue)

fun hideKeyboard(context: Context) = AppUtils.hideKeyboard(context)

fun Int.dimenResToPixels(context: Context?): Float = DimensionUtils.dimenResToPixels(this, context)
