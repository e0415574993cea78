/*
 * Trims surrounding whitespace from each search query in an RxJava map step.
 */
package com.selvotec.android.utils

import io.reactivex.functions.Function

internal object SearchTrimMapper: Function<String, String> {

    override fun apply(t: String): String {
        return t.trim()
    }
}
