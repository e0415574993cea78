/*
 * Turns typing in a SearchView or EditText into RxJava streams of trimmed text, observed on the
 * main thread. Each method creates a PublishSubject, attaches a listener that feeds text into it,
 * and returns it after debounce, trimming and duplicate suppression. A PublishSubject keeps no
 * history, so text typed before subscribing is lost.
 */
package com.selvotec.android.utils

import android.widget.EditText
import androidx.appcompat.widget.SearchView
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object SearchObservables {

        fun observeSearchView(searchView: SearchView): Observable<String> {
            val subject = PublishSubject.create<String>()
            searchView.setOnQueryTextListener(SearchQueryListener(subject))
            // Passes only the last query of a burst, after 800 ms of quiet. An error ends the
            // stream with one empty string.
            return subject
                    .debounce(800, TimeUnit.MILLISECONDS)
                    .map(SearchTrimMapper)
                    .distinctUntilChanged()
                    .switchMap(StringToObservableMapper)
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturnItem("")
        }

        fun observeEditText(editText: EditText): Observable<String> {
            // Replaces any existing filters on the field.
            editText.filters = arrayOf(decimalFilterTwo)
            val subject = PublishSubject.create<String>()
            editText.addTextChangedListener(TextChangePublisher(subject))
            return subject
                    .map(TrimMapper)
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturnItem("")
        }

        fun observeDebouncedEditText(editText: EditText): Observable<String> {
            val subject = PublishSubject.create<String>()
            editText.addTextChangedListener(NonBlankTextWatcher(subject))
            return subject
                    .debounce(500, TimeUnit.MILLISECONDS)
                    .map(DebouncedTrimMapper)
                    .distinctUntilChanged()
                    .observeOn(AndroidSchedulers.mainThread())
                    .onErrorReturnItem("")
        }
}
