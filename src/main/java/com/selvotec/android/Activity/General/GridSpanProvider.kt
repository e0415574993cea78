package com.selvotec.android.Activity.General

import com.selvotec.android.utils.IntPair

// every seventh item (except the first) spans 2x2, all others 1x1
internal object GridSpanProvider : (Int) -> IntPair {
    override fun invoke(position: Int): IntPair {
        // Position 0 stays 1x1; positions 7, 14, 21 and so on take 2x2.
        return if (position == 0 || position % 7 != 0) IntPair(1, 1) else IntPair(2, 2)
    }
}
