/*
 * Forwards a field's text to a subject once each edit is finished, dropping text that is empty or
 * only whitespace.
 */
package com.selvotec.android.utils

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.subjects.PublishSubject

internal class NonBlankTextWatcher(private val subject: PublishSubject<String>)
    : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Clearing the field emits nothing, so subscribers keep the last non-blank value.
        if (!s.toString().isBlank()) {
            subject.onNext(s.toString())
        }
    }

}
