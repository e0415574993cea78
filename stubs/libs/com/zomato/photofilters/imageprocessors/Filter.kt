// A small stand-in for the Zomato photo filters library (com.zomato.photofilters), not the library
// itself: written for this app from its own calls, because no registry serves that library. The
// filters do their pixel work in plain Kotlin on the bitmap's ARGB pixels.
package com.zomato.photofilters.imageprocessors

import android.graphics.Bitmap

/** A named chain of sub filters; with none it leaves the picture as it is. */
open class Filter(var name: String? = null) {

    private val subFilters = ArrayList<SubFilter>()

    fun addSubFilter(subFilter: SubFilter): Filter {
        subFilters.add(subFilter)
        return this
    }

    /** Applies the sub filters in order to a mutable copy of [inputImage] and returns the copy. */
    fun processFilter(inputImage: Bitmap): Bitmap {
        // Works on a copy, while the library's filters change the given bitmap itself.
        val output = inputImage.copy(Bitmap.Config.ARGB_8888, true)
        if (subFilters.isEmpty()) return output
        val width = output.width
        val height = output.height
        val pixels = IntArray(width * height)
        output.getPixels(pixels, 0, width, 0, 0, width, height)
        for (subFilter in subFilters) subFilter.process(pixels)
        output.setPixels(pixels, 0, width, 0, 0, width, height)
        return output
    }
}
