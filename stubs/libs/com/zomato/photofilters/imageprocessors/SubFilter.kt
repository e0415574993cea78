// A small stand-in for the Zomato photo filters library (com.zomato.photofilters), not the library
// itself: written for this app from its own calls, because no registry serves that library. The
// filters do their pixel work in plain Kotlin on the bitmap's ARGB pixels.
package com.zomato.photofilters.imageprocessors

/** One pixel operation of a Filter. */
interface SubFilter {
    /** Changes the packed ARGB pixels in place. */
    fun process(pixels: IntArray)
}
