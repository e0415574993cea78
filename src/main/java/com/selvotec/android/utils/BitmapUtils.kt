package com.selvotec.android.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.selvotec.android.SelvotecApplication

/**
 * Bitmap loading for previews.
 */
object BitmapUtils {

    /**
     * Decodes the image at uri scaled to width x height.
     */
    fun getBitmapFromUri(uri: Uri?, width: Int, height: Int): Bitmap? {
        val bitmap = SelvotecApplication.getAppContext().contentResolver.openInputStream(uri ?: return null)?.use {
            BitmapFactory.decodeStream(it)
        } ?: return null
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
