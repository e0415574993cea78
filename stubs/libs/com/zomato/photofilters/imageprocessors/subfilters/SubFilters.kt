// A small stand-in for the Zomato photo filters library (com.zomato.photofilters), not the library
// itself: written for this app from its own calls, because no registry serves that library. The
// filters do their pixel work in plain Kotlin on the bitmap's ARGB pixels.
package com.zomato.photofilters.imageprocessors.subfilters

import com.zomato.photofilters.imageprocessors.SubFilter

private fun clamp(v: Float): Int = if (v < 0f) 0 else if (v > 255f) 255 else v.toInt()

private inline fun eachPixel(pixels: IntArray, f: (r: Int, g: Int, b: Int) -> Triple<Float, Float, Float>) {
    for (i in pixels.indices) {
        val p = pixels[i]
        val (r, g, b) = f((p shr 16) and 0xff, (p shr 8) and 0xff, p and 0xff)
        pixels[i] = (p and -0x1000000) or (clamp(r) shl 16) or (clamp(g) shl 8) or clamp(b)
    }
}

/** Adds [brightness] (-255..255) to each colour channel. */
class BrightnessSubFilter(private val brightness: Int) : SubFilter {
    override fun process(pixels: IntArray) = eachPixel(pixels) { r, g, b ->
        Triple((r + brightness).toFloat(), (g + brightness).toFloat(), (b + brightness).toFloat())
    }
}

/** Scales each channel's distance from mid grey by [contrast] (1 = unchanged). */
class ContrastSubFilter(private val contrast: Float) : SubFilter {
    override fun process(pixels: IntArray) = eachPixel(pixels) { r, g, b ->
        Triple((r - 128) * contrast + 128, (g - 128) * contrast + 128, (b - 128) * contrast + 128)
    }
}

/** Scales each channel's distance from the pixel's luminance by [level] (0 = grey, 1 = unchanged). */
class SaturationSubfilter(private val level: Float) : SubFilter {
    override fun process(pixels: IntArray) = eachPixel(pixels) { r, g, b ->
        val lum = 0.299f * r + 0.587f * g + 0.114f * b
        Triple(lum + (r - lum) * level, lum + (g - lum) * level, lum + (b - lum) * level)
    }
}

/** Blends each pixel towards the colour ([red], [green], [blue] 0..1) by [depth] (0..255). */
class ColorOverlaySubFilter(private val depth: Int, private val red: Float, private val green: Float, private val blue: Float) : SubFilter {
    override fun process(pixels: IntArray) {
        val k = depth / 255f
        eachPixel(pixels) { r, g, b ->
            Triple(r + (red * 255 - r) * k, g + (green * 255 - g) * k, b + (blue * 255 - b) * k)
        }
    }
}

/** Turns each pixel into sepia tones. */
class SepiaSubFilter : SubFilter {
    override fun process(pixels: IntArray) = eachPixel(pixels) { r, g, b ->
        Triple(0.393f * r + 0.769f * g + 0.189f * b, 0.349f * r + 0.686f * g + 0.168f * b, 0.272f * r + 0.534f * g + 0.131f * b)
    }
}
