package com.selvotec.android.utils

/** Told when a chip is removed from a [ChipView]. */
interface ChipActionListener {
    fun onChipRemoved(view: ChipView, chip: String)
}
