/*
 * Pushes a field's full current text into a subject on every change, blank text included.
 */
package com.selvotec.android.utils

import android.text.Editable
import android.text.TextWatcher
import io.reactivex.subjects.PublishSubject

internal class TextChangePublisher(private val subject: PublishSubject<String>) :
        TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs during the change, before afterTextChanged, with s holding the whole current text.
        subject.onNext(s.toString())
    }

    override fun afterTextChanged(s: Editable?) {}

}
