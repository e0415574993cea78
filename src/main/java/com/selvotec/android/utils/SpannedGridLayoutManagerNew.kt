package com.selvotec.android.utils

import android.graphics.Rect
import androidx.recyclerview.widget.RecyclerView

/**
 * A grid of square cells, [spans] across, in which an item may cover several cells (its
 * [SpanSizeLookup] gives columns x rows). Items fill the first free cells in order, so a 2x2 item
 * sits beside 1x1 items instead of leaving a gap. Scrolls along [orientation].
 */
class SpannedGridLayoutManagerNew(private val orientation: Orientation, private val spans: Int) :
    RecyclerView.LayoutManager() {

    enum class Orientation { VERTICAL, HORIZONTAL }

    /** Gives each position its size as (cells across, cells along the scroll). */
    class SpanSizeLookup(private val lookup: (Int) -> IntPair) {
        fun getSpanSize(position: Int): IntPair = lookup(position)
    }

    var spanSizeLookup: SpanSizeLookup? = null
        set(value) {
            field = value
            requestLayout()
        }

    /** Items keep their place when the data changes, so animations may rely on positions. */
    var itemOrderIsStable = false

    private var scroll = 0
    private val rects = ArrayList<Rect>()
    private var contentLength = 0

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)

    override fun canScrollVertically() = orientation == Orientation.VERTICAL

    override fun canScrollHorizontally() = orientation == Orientation.HORIZONTAL

    override fun supportsPredictiveItemAnimations() = itemOrderIsStable

    private val across: Int
        get() = if (orientation == Orientation.VERTICAL) width - paddingLeft - paddingRight else height - paddingTop - paddingBottom

    private val visibleLength: Int
        get() = if (orientation == Orientation.VERTICAL) height - paddingTop - paddingBottom else width - paddingLeft - paddingRight

    /** Places every item in cell units, then converts them to pixels along and across. */
    private fun computeRects(itemCount: Int) {
        rects.clear()
        val cell = across / spans
        // rows of the grid, each a row of taken flags
        val taken = ArrayList<BooleanArray>()
        fun isFree(row: Int, col: Int, w: Int, h: Int): Boolean {
            if (col + w > spans) return false
            for (r in row until row + h) {
                val line = taken.getOrNull(r) ?: continue
                for (c in col until col + w) if (line[c]) return false
            }
            return true
        }
        var firstOpenRow = 0
        for (position in 0 until itemCount) {
            val size = spanSizeLookup?.getSpanSize(position)
            val w = (size?.getFirst() ?: 1).coerceIn(1, spans)
            val h = (size?.getSecond() ?: 1).coerceAtLeast(1)
            var row = firstOpenRow
            var col = 0
            while (!isFree(row, col, w, h)) {
                col++
                if (col + w > spans) {
                    col = 0
                    row++
                }
            }
            for (r in row until row + h) {
                while (taken.size <= r) taken.add(BooleanArray(spans))
                for (c in col until col + w) taken[r][c] = true
            }
            while (firstOpenRow < taken.size && taken[firstOpenRow].all { it }) firstOpenRow++
            rects.add(Rect(col * cell, row * cell, (col + w) * cell, (row + h) * cell))
        }
        contentLength = taken.size * cell
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (state.itemCount == 0) {
            removeAndRecycleAllViews(recycler)
            scroll = 0
            return
        }
        computeRects(state.itemCount)
        scroll = scroll.coerceIn(0, maxOf(0, contentLength - visibleLength))
        fill(recycler)
    }

    private fun fill(recycler: RecyclerView.Recycler) {
        detachAndScrapAttachedViews(recycler)
        val end = scroll + visibleLength
        for (position in rects.indices) {
            val r = rects[position]
            if (r.bottom <= scroll || r.top >= end) continue
            val child = recycler.getViewForPosition(position)
            addView(child)
            val widthUsed = if (orientation == Orientation.VERTICAL) width - r.width() else width - r.height()
            val heightUsed = if (orientation == Orientation.VERTICAL) height - r.height() else height - r.width()
            child.layoutParams.width = RecyclerView.LayoutParams.MATCH_PARENT
            child.layoutParams.height = RecyclerView.LayoutParams.MATCH_PARENT
            measureChildWithMargins(child, widthUsed, heightUsed)
            if (orientation == Orientation.VERTICAL) {
                layoutDecoratedWithMargins(child, paddingLeft + r.left, paddingTop + r.top - scroll, paddingLeft + r.right, paddingTop + r.bottom - scroll)
            } else {
                layoutDecoratedWithMargins(child, paddingLeft + r.top - scroll, paddingTop + r.left, paddingLeft + r.bottom - scroll, paddingTop + r.right)
            }
        }
        for (holder in ArrayList(recycler.scrapList)) recycler.recycleView(holder.itemView)
    }

    private fun scrollBy(delta: Int, recycler: RecyclerView.Recycler): Int {
        if (childCount == 0) return 0
        val target = (scroll + delta).coerceIn(0, maxOf(0, contentLength - visibleLength))
        val consumed = target - scroll
        scroll = target
        fill(recycler)
        return consumed
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        if (orientation == Orientation.VERTICAL) scrollBy(dy, recycler) else 0

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int =
        if (orientation == Orientation.HORIZONTAL) scrollBy(dx, recycler) else 0

    override fun scrollToPosition(position: Int) {
        rects.getOrNull(position)?.let { scroll = it.top }
        requestLayout()
    }

    override fun computeVerticalScrollOffset(state: RecyclerView.State) = scroll
    override fun computeVerticalScrollRange(state: RecyclerView.State) = contentLength
    override fun computeVerticalScrollExtent(state: RecyclerView.State) = visibleLength
}
