package com.selvotec.android.utils

import android.content.Context
import android.content.Intent
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagNonTradeActivity
import com.selvotec.android.Constants.AppPreferences
import java.util.regex.Pattern

private val mentionPattern = Pattern.compile("[@#][A-Za-z0-9_.]+")

/**
 * Makes every @handle open that user's profile and every #tag open the hashtag screen (the trading
 * one when the isHashTag flag is on).
 */
fun String?.linkifyMentions(context: Context): CharSequence {
    val spannable = SpannableString(this ?: "")
    val matcher = mentionPattern.matcher(spannable)
    while (matcher.find()) {
        val word = matcher.group()
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                val intent = if (word.startsWith("@")) {
                    PublicProfileActivity.newIntent(context, word)
                } else {
                    val screen = if (AppPreferences.getBoolean2(context, "isHashTag")) HashtagActivity::class.java
                    else HashtagNonTradeActivity::class.java
                    Intent(context, screen).putExtra("hastagName", word.substring(1))
                }
                context.startActivity(intent)
            }
        }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    return spannable
}

@JvmName("linkifyMentionsOf")
fun linkifyMentions(text: String?, context: Context): CharSequence = text.linkifyMentions(context)
