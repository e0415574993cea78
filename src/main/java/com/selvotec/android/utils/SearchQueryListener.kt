/*
 * Pushes SearchView query text into a subject both while typing and on submit.
 */
package com.selvotec.android.utils

import androidx.appcompat.widget.SearchView
import io.reactivex.subjects.PublishSubject

internal class SearchQueryListener(private val subject: PublishSubject<String>): SearchView.OnQueryTextListener {

        override fun onQueryTextSubmit(text: String): Boolean {
            subject.onNext(text)
            // Returning false leaves the SearchView's own handling in place.
            return false
        }

        override fun onQueryTextChange(text: String): Boolean {
            subject.onNext(text)
            return false
        }
}
