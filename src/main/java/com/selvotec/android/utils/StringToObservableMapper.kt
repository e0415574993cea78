/*
 * Wraps each string in a one-item Observable, so switchMap emits it unchanged.
 */
package com.selvotec.android.utils

import io.reactivex.Observable
import io.reactivex.functions.Function

internal object StringToObservableMapper: Function<String, Observable<String>> {

    override fun apply(t: String): Observable<String> {
        return Observable.just(t)
    }
}
