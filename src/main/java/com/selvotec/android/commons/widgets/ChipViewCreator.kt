/*
 * A keyword field that turns typed text into hashtag chips. Every edit goes through parseInput,
 * and once the text holds a space it is split into tags, added as closable chips in chipGroup, and
 * the field is cleared. addChips can also be called directly, and while LIMIT is true it refuses
 * new chips once the group holds three.
 */
package com.selvotec.android.commons.widgets

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipDrawable
import com.google.android.material.chip.ChipGroup
import com.selvotec.android.R
import com.selvotec.android.Constants.AppUtils

class ChipViewCreator(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    var autoCompleteTextView: AutoCompleteTextView
    var chipGroup: ChipGroup
    var LIMIT = true

    init {
        inflate(context, R.layout.template_chip_view, this)

        autoCompleteTextView = findViewById(R.id.autoChipListener)
        chipGroup = findViewById(R.id.groupChips)
        autoCompleteTextView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent))
        autoCompleteTextView.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        autoCompleteTextView
            .addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(mEdit: Editable?) {
                    parseInput(mEdit.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
    }

    private fun parseInput(keywords: String) {
        // A space acts as the commit key; text without one stays in the field untouched.
        if (keywords.contains(" ")) {
            // Example: "#cat #dog " loses its spaces to become "#cat#dog", splits on '#' into "",
            // "cat" and "dog", drops the empty piece, and yields "#cat" and "#dog". Split removes
            // every '#', so each piece gets the prefix.
            var nonSpaceKeyword = keywords.replace(" ", "")
            var hashtags = nonSpaceKeyword.trim().split('#')
                .filter { it.isNotEmpty() }
                .map { if (it.contains('#')) "$it" else "#$it" }

            addChips(hashtags, true)
            // Clearing the field fires afterTextChanged again, but the empty text has no space, so
            // parsing stops there.
            autoCompleteTextView.setText("")
        }
    }

    fun addChips(chipTexts: List<String>, closable: Boolean) {
        for (chipText in chipTexts) {
            // The check runs for each text: with two chips present and three texts given, the
            // first text is added and each later one shows the snackbar. The parent must be a
            // ViewGroup or the cast throws.
            if (chipGroup.childCount >= 3 && LIMIT == true)
                AppUtils.showSnackbar(
                    context,
                    parent as ViewGroup,
                    resources.getString(R.string.maximumkeyword),
                    3000
                )
            else {
                val chip = Chip(chipGroup.context)
                chip.setChipDrawable(ChipDrawable.createFromAttributes(chipGroup.context, null, 0, R.style.Widget_MaterialComponents_Chip_Entry))
                chip.text = chipText
                chip.isCloseIconVisible = closable
                chip.isClickable = true
                chip.isCheckable = false
                chipGroup.addView(chip)
                // The close icon removes only this chip, which frees a slot under the limit.
                chip.setOnCloseIconClickListener {
                    chipGroup.removeView(chip)
                }


            }
        }

    }

}
