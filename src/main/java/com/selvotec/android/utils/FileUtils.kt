package com.selvotec.android.utils

/**
 * File helpers for post uploads.
 */
object FileUtils {
    fun resize(path: String): ByteArray = ImageResizer.resize(path)
}
