// A small stand-in for the Zomato photo filters library (com.zomato.photofilters), not the library
// itself: written for this app from its own calls, because no registry serves that library. The
// filters do their pixel work in plain Kotlin on the bitmap's ARGB pixels.
package com.zomato.photofilters

import android.content.Context
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ColorOverlaySubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter
import com.zomato.photofilters.imageprocessors.subfilters.SepiaSubFilter

/** The ready-made filters. */
object FilterPack {

    /**
     * These are this stub's own filters; the library's pack has other names and settings.
     */
    @JvmStatic
    fun getFilterPack(context: Context): List<Filter> = listOf(
        Filter("Mono").addSubFilter(SaturationSubfilter(0f)),
        Filter("Sepia").addSubFilter(SepiaSubFilter()),
        Filter("Vivid").addSubFilter(SaturationSubfilter(1.6f)).addSubFilter(ContrastSubFilter(1.2f)),
        Filter("Warm").addSubFilter(ColorOverlaySubFilter(40, 1f, 0.6f, 0.2f)),
        Filter("Cool").addSubFilter(ColorOverlaySubFilter(40, 0.2f, 0.5f, 1f)),
        Filter("Faded").addSubFilter(ContrastSubFilter(0.7f)).addSubFilter(BrightnessSubFilter(25)),
        Filter("Noir").addSubFilter(SaturationSubfilter(0f)).addSubFilter(ContrastSubFilter(1.5f))
    )
}
