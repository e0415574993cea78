/*
 * Trims surrounding whitespace from text emitted by an edited field's stream.
 */
package com.selvotec.android.utils

import io.reactivex.functions.Function

internal object TrimMapper: Function<String, String> {

    override fun apply(t: String): String {
        return t.trim()
    }
}
