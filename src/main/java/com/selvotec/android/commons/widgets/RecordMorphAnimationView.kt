/*
 * Shows a record button that plays one of two animated vector morphs on each toggle, alternating
 * between them.
 */
package com.selvotec.android.commons.widgets

import android.content.Context
import android.graphics.drawable.AnimatedVectorDrawable
import android.util.AttributeSet
import android.widget.ImageView
import com.selvotec.android.R

class RecordMorphAnimationView(context: Context, attributeSet: AttributeSet) : ImageView(context, attributeSet) {

    private var animateToStartDrawable: AnimatedVectorDrawable? = null
    private var animateToStopDrawable: AnimatedVectorDrawable? = null
    private var isAtStop = false

    init {
        loadDrawables()
    }

    /**
     * Can be called again to reset: it reloads both drawables and shows the start morph unplayed.
     */
    fun loadDrawables() {
        isAtStop = false
        animateToStartDrawable = context.getDrawable(R.drawable.animate_to_start) as AnimatedVectorDrawable
        animateToStopDrawable = context.getDrawable(R.drawable.animate_to_stop) as AnimatedVectorDrawable
        setImageDrawable(animateToStartDrawable)
    }

    fun toggleAnimation() {
        // The first toggle after loading plays the start morph, the next plays the stop morph, and
        // so on.
        val drawable = if (isAtStop) {
            animateToStopDrawable
        } else {
            animateToStartDrawable
        }
        setImageDrawable(drawable)
        drawable!!.start()
        isAtStop = !isAtStop
    }
}
