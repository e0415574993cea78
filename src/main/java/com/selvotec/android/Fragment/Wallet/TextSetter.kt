/*
 * Adapts an EditText into a String-consuming function that replaces the field's whole text.
 */
package com.selvotec.android.Fragment.Wallet

import android.widget.EditText

internal class TextSetter(private val text: EditText) : (String) -> Unit {
        override fun invoke(it: String) {
                text.setText(it)
        }
}
