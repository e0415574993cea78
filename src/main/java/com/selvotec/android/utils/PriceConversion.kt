package com.selvotec.android.utils

import android.content.Context
import com.selvotec.android.Constants.AppPreferences

/**
 * Shows an ITD amount in the user's chosen currency, from the stored "conversion_rate" and
 * "currency_type" (rate 1 and USD until a preference is stored). Text that is not a number counts
 * as 0.
 */
object PriceConversion {

    fun convert(context: Context, amount: String): String {
        val rate = AppPreferences.getEncryptedStringWithDefault(context, "conversion_rate", "1").toDoubleOrNull() ?: 1.0
        val currency = AppPreferences.getEncryptedStringWithDefault(context, "currency_type", "USD")
        return "${((amount.toDoubleOrNull() ?: 0.0) * rate).formatNumberTwoDecimals()} $currency"
    }
}
