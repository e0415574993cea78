package com.selvotec.android.utils

import android.graphics.Rect

/**
 * isAdjacentTo returns true if the rectangles have a matching side
 */
fun Rect.isAdjacentTo(myRect: Rect): Boolean {
    // Only one pair of edges has to match; the rectangles may still be far apart along the other
    // axis.
    if (this.right == myRect.left ||
            this.top == myRect.bottom ||
            this.left == myRect.right ||
            this.bottom == myRect.top) {
        return true
    }
    return false
}

/**
 * intersects returns true if the rectangles overlap
 */
fun Rect.intersects(myRect: Rect): Boolean {
    // Delegates to Rect.intersects, which also moves this rectangle to the overlap when it returns
    // true.
    return this.intersects(myRect.left, myRect.top, myRect.right, myRect.bottom)
}
