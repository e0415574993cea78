/*
 * Turns a string into a square black-and-white Bitmap. The constructor resolves the format name
 * once; generate asks ZXing's MultiFormatWriter for a bit matrix and copies it pixel by pixel into
 * an ARGB_8888 bitmap. Each call encodes anew and nothing is cached between calls.
 */
package com.selvotec.android.Constants

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.WriterException

/**
 * Encodes text (the wallet's JSON {name, wallet_address, handle}) as a square black-on-white code
 * image, in the barcode format named by format (a BarcodeFormat name).
 */
class QrCodeGenerator(
    private val contents: String,
    bundle: Bundle?,
    type: String,
    format: String,
    private val dimension: Int = 500
) {
    /**
     * BarcodeFormat.valueOf throws IllegalArgumentException for a name that is not one of the
     * enum's constants, so a bad format fails at construction, before generate runs.
     */
    private val format: BarcodeFormat = BarcodeFormat.valueOf(format)

    @Throws(WriterException::class)
    fun generate(): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        val matrix = MultiFormatWriter().encode(contents, format, dimension, dimension, hints)
        val width = matrix.width
        val height = matrix.height
        // The width and height come from the matrix, not from dimension. Pixels are stored row by
        // row, so with width 500 the module at x 3, y 2 lands at 2*500+3 = 1003.
        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                pixels[y * width + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
        return bitmap
    }
}
