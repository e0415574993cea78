package com.selvotec.android.utils.ImageProcesing

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * A horizontal ruler wheel: dragging it sideways reports the drag distance to the
 * [ScrollingListener] as a rotation or a horizontal / vertical tilt, whichever [setOptions]
 * chose ("rotate", "horizontal" or "vertical").
 */
class HorizontalProgressWheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    View(context, attrs, defStyle) {

    interface ScrollingListener {
        fun onScrollingStarted()
        fun onRotationChanged(deltaX: Float, deltaY: Float)
        fun onHorizontalTiltChanged(deltaX: Float, deltaY: Float)
        fun onVerticalTiltChanged(deltaX: Float, deltaY: Float)
        fun onScrollStopped()
    }

    private var listener: ScrollingListener? = null
    private var option = "rotate"
    private var lastX = 0f
    /** How far the wheel has turned, in pixels, for drawing the lines. */
    private var totalScroll = 0f
    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = 2 * density
    }
    private val centerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x15, 0x65, 0xC0)
        strokeWidth = 3 * density
    }

    fun setScrollingListener(listener: ScrollingListener) {
        this.listener = listener
    }

    fun setOptions(option: String) {
        this.option = option
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                listener?.onScrollingStarted()
            }
            MotionEvent.ACTION_MOVE -> {
                val deltaX = event.x - lastX
                if (deltaX != 0f) {
                    lastX = event.x
                    totalScroll -= deltaX
                    // dragging right turns the wheel back, as a ruler under the finger would
                    when (option) {
                        "horizontal" -> listener?.onHorizontalTiltChanged(-deltaX, 0f)
                        "vertical" -> listener?.onVerticalTiltChanged(-deltaX, 0f)
                        else -> listener?.onRotationChanged(-deltaX, -deltaX)
                    }
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> listener?.onScrollStopped()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val spacing = 10 * density
        val lineHeight = height / 3f
        val top = (height - lineHeight) / 2
        var x = -(totalScroll % spacing)
        while (x < width) {
            canvas.drawLine(x, top, x, top + lineHeight, linePaint)
            x += spacing
        }
        canvas.drawLine(width / 2f, top - lineHeight / 2, width / 2f, top + lineHeight * 1.5f, centerPaint)
    }
}
