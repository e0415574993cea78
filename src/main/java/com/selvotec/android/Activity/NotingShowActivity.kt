/*
 * Shows a dead-end screen whose only way out is an inline "Click Here" link, which restarts the
 * app at BottomNavigationActivity in a fresh task. The back button is disabled, so the link is the
 * only exit.
 */
package com.selvotec.android.Activity

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

import kotlinx.android.synthetic.main.activity_nothing_to_show.*

class NotingShowActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nothing_to_show)

        val spannable = SpannableStringBuilder("Please ")
        spannable.append("Click Here")

        //Creating the ClickableSpan
        val clickableSpan = object : ClickableSpan() {
            //this is the method we need to override in order to provide the behavior when our span is clicked
            override fun onClick(p0: View) {
                val intent = Intent(baseContext, BottomNavigationActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the existing task before the home
                // screen starts, so nothing stale stays underneath it.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
                // Finishes this activity and the ones below it that share its affinity.
                finishAffinity()
            }
        }

        // "Please " is 7 characters and "Click Here" is 10, so length is 17 and the span covers
        // 7..17, exactly "Click Here". It must be set before the next append; afterwards, length -
        // 10 would land inside the trailing sentence.
        spannable.setSpan(
            clickableSpan,
            spannable.length - 10, spannable.length,
            0
        )
        spannable.append(" to Navigate to Home page.")
        // A ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        txtClick.movementMethod = LinkMovementMethod.getInstance()
        txtClick.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    override fun onBackPressed() {
        //disable default back press functionality; keep it empty.
    }
}
