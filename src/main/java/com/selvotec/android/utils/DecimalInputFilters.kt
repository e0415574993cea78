/*
 * Limits edits in a text field to unsigned decimal numbers with a capped count of integer and
 * fractional digits. Each InputFilter object fixes its own limits and hands the edit to
 * filterText, which passes it on to applyDecimalFilter. That function builds the text as it would
 * read after the edit and checks the whole result against one pattern.
 */
package com.selvotec.android.utils

import android.text.InputFilter
import android.text.Spanned

/**
 * The method filters the dest string that must satisfy the regex pattern
 * (([0-9]{1})([0-9]{0,integerDigits - 1})?)?(\.[0-9]{0,decimalDigits})?
 * @return null to accept the edit, otherwise the text to put in its place
 * @see [InputFilter]
 * */
fun filterText(
    dest: Spanned,
    dstart: Int,
    dend: Int,
    source: CharSequence,
    sstart: Int,
    send: Int,
    integerDigits: Int,
    decimalDigits: Int
): CharSequence? {
    return applyDecimalFilter(
        dest,
        dstart,
        dend,
        source,
        sstart,
        send,
        integerDigits,
        decimalDigits
    )
}

/**
 * Allows up to six integer digits and two fractional digits.
 */
val decimalFilterTwo = object : InputFilter {
    private val integerDigits = 6
    private val decimalDigits = 2
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        return filterText(
            dest,
            dstart,
            dend,
            source,
            start,
            end,
            integerDigits,
            decimalDigits
        )
    }
}

/**
 * Uses the same integer limit but allows four fractional digits.
 */
val decimalFilterFour = object : InputFilter {
    private val integerDigits = 6
    private val decimalDigits = 4
    override fun filter(
        source: CharSequence,
        start: Int,
        end: Int,
        dest: Spanned,
        dstart: Int,
        dend: Int
    ): CharSequence? {
        return filterText(
            dest,
            dstart,
            dend,
            source,
            start,
            end,
            integerDigits,
            decimalDigits
        )
    }
}

private fun applyDecimalFilter(
    dest: Spanned,
    dstart: Int,
    dend: Int,
    source: CharSequence,
    sstart: Int,
    send: Int,
    integerDigits: Int,
    decimalDigits: Int
): CharSequence? {
    // Applies the edit to a copy of the current text, so the whole result is checked and not just
    // the typed characters. For example, typing 9 after 12.34 with two decimals gives 12.349,
    // which fails.
    val builder = StringBuilder(dest)
    builder.replace(
        dstart,
        dend,
        source.subSequence(sstart, send).toString()
    )
    // One leading digit plus up to integerDigits - 1 more caps the integer part at integerDigits.
    // Both parts are optional, so empty text, a lone dot and .5 all match. No sign is allowed.
    val regex =
        ("(([0-9]{1})([0-9]{0," + (integerDigits - 1) + "})?)?" +
                "(\\.[0-9]{0," + decimalDigits + "})?").toRegex()
    // A rejected deletion keeps the removed text, a rejected insertion adds nothing
    return if (regex.matches(builder.toString())) null
    else if (source.isEmpty()) dest.subSequence(dstart, dend)
    else ""
}
