// A small stand-in for Android Simple Tooltip (io.github.douglasjunior.androidSimpleTooltip), not
// the library itself: written for this app from its own calls, because no registry serves it.
package io.github.douglasjunior.androidSimpleTooltip

import android.animation.ObjectAnimator
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/** A text bubble shown in a PopupWindow next to an anchor view; a touch anywhere closes it. */
class SimpleTooltip private constructor(builder: Builder) {

    private val anchorView: View = builder.anchorView ?: throw IllegalArgumentException("anchorView is needed")
    private val gravity = builder.gravity
    private val animated = builder.animated
    private val contentView: View
    private val popupWindow: PopupWindow
    private var animator: ObjectAnimator? = null

    init {
        val context = builder.context
        contentView = if (builder.contentLayout != 0) {
            LayoutInflater.from(context).inflate(builder.contentLayout, null, false)
        } else {
            TextView(context)
        }
        findTextView(contentView)?.text = builder.text
        popupWindow = PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            isOutsideTouchable = true
            setTouchInterceptor { _, _ ->
                dismiss()
                true
            }
        }
    }

    fun show() {
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        val width = contentView.measuredWidth
        val height = contentView.measuredHeight
        val location = IntArray(2)
        anchorView.getLocationOnScreen(location)
        val x: Int
        val y: Int
        when (gravity) {
            Gravity.TOP -> { x = location[0] + (anchorView.width - width) / 2; y = location[1] - height }
            Gravity.START, Gravity.LEFT -> { x = location[0] - width; y = location[1] + (anchorView.height - height) / 2 }
            Gravity.END, Gravity.RIGHT -> { x = location[0] + anchorView.width; y = location[1] + (anchorView.height - height) / 2 }
            else -> { x = location[0] + (anchorView.width - width) / 2; y = location[1] + anchorView.height }
        }
        // Only the bubble is shown here. The library by default also draws an arrow from the
        // bubble to the anchor, which this stub never does.
        popupWindow.showAtLocation(anchorView.rootView, Gravity.NO_GRAVITY, x, y)
        if (animated) {
            animator = ObjectAnimator.ofFloat(contentView, View.TRANSLATION_Y, 0f, if (gravity == Gravity.TOP) -8f else 8f, 0f).apply {
                duration = 800
                repeatCount = ObjectAnimator.INFINITE
                start()
            }
        }
    }

    fun isShowing(): Boolean = popupWindow.isShowing

    fun dismiss() {
        animator?.cancel()
        popupWindow.dismiss()
    }

    private fun findTextView(view: View): TextView? {
        if (view is TextView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) findTextView(view.getChildAt(i))?.let { return it }
        }
        return null
    }

    class Builder(internal val context: Context) {
        internal var anchorView: View? = null
        internal var text: CharSequence = ""
        internal var gravity = Gravity.BOTTOM
        internal var contentLayout = 0
        internal var animated = false

        fun anchorView(anchorView: View): Builder = apply { this.anchorView = anchorView }

        fun text(text: CharSequence): Builder = apply { this.text = text }

        fun gravity(gravity: Int): Builder = apply { this.gravity = gravity }

        /** The bubble's layout; its first TextView receives the text. */
        fun contentView(layoutRes: Int): Builder = apply { this.contentLayout = layoutRes }

        fun animated(animated: Boolean): Builder = apply { this.animated = animated }

        fun build(): SimpleTooltip = SimpleTooltip(this)
    }
}
