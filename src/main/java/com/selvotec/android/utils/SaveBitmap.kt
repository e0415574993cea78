package com.selvotec.android.utils

import android.graphics.Bitmap
import android.net.Uri
import com.selvotec.android.SelvotecApplication
import java.io.File
import java.io.FileOutputStream

/**
 * Saves the bitmap as a JPEG in the app's files and returns its file Uri.
 */
fun Bitmap.saveBitmapToUri(): Uri {
    val file = File(SelvotecApplication.getAppContext().filesDir, "text_post_${System.currentTimeMillis()}.jpg")
    FileOutputStream(file).use { compress(Bitmap.CompressFormat.JPEG, 100, it) }
    return Uri.fromFile(file)
}
