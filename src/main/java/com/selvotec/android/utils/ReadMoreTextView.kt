package com.selvotec.android.utils

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.selvotec.android.R

/**
 * A text view that shows long text cut to [TRIM_LENGTH] characters with a "Read more" link, and
 * the whole text with a "Read less" link once opened.
 */
class ReadMoreTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var fullText: CharSequence? = null
    private var expanded = false

    init {
        movementMethod = LinkMovementMethod.getInstance()
        // the text set from XML went through setText in the superclass constructor, which kept it
        // as fullText: text now holds its cut form with the link
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // the spans below come back through here: only new text from outside is kept as the full text
        if (text !is Spanned || text.getSpans(0, text.length, ToggleSpan::class.java).isEmpty()) {
            fullText = text
            expanded = false
        }
        super.setText(display(), BufferType.SPANNABLE)
    }

    private fun display(): CharSequence? {
        val text = fullText ?: return null
        if (text.length <= TRIM_LENGTH) return text
        val builder = SpannableStringBuilder(if (expanded) text else text.subSequence(0, TRIM_LENGTH))
        if (!expanded) builder.append("…")
        builder.append(" ")
        val start = builder.length
        builder.append(context.getString(if (expanded) R.string.widgets_read_less else R.string.widgets_read_more))
        builder.setSpan(ToggleSpan(), start, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    private inner class ToggleSpan : ClickableSpan() {
        override fun onClick(widget: View) {
            expanded = !expanded
            super@ReadMoreTextView.setText(display(), BufferType.SPANNABLE)
        }
    }

    companion object {
        const val TRIM_LENGTH = 120
    }
}
