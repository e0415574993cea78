/*
 * Built through of(...).build(), optionally given ImageOptions through withOptions, and then run
 * once with on(activity). That call decodes the source, writes it out and starts EditImageActivity
 * with the written file's Uri and the post type. Decoding makes two passes over the source: the
 * first reads only the size, the second decodes with a power-of-two sample size.
 */
package com.selvotec.android.utils.ImageProcesing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.commons.cache.MediaSession
import com.selvotec.android.components.editor.EditImageActivity
import java.io.File
import java.io.FileOutputStream

/**
 * Prepares a picked or taken photo for a post: decodes it no larger than [MAX_SIDE] pixels,
 * writes it in the chosen format to the destination (a new file in the media folder when the
 * destination is empty) and opens the photo editor on the result.
 */
class ImageProcessor2 private constructor(
    private val source: Uri,
    private val destination: Uri,
    private val type: CreatePostFragment.PostType
) {

    private var options = ImageOptions()

    class Builder internal constructor(
        private val source: Uri,
        private val destination: Uri,
        private val type: CreatePostFragment.PostType
    ) {
        fun build(): ImageProcessor2 = ImageProcessor2(source, destination, type)
    }

    class ImageOptions {
        internal var compressionFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        /**
         * Quality passed to Bitmap.compress; PNG output ignores it.
         */
        internal var compressionQuality = 90

        fun setCompressionFormat(format: Bitmap.CompressFormat): ImageOptions {
            compressionFormat = format
            return this
        }
    }

    fun withOptions(options: ImageOptions): ImageProcessor2 {
        this.options = options
        return this
    }

    /** Writes the image and continues to the photo editor from [activity]. */
    fun on(activity: Activity) {
        // A source that cannot be decoded ends here: nothing is written and no editor opens.
        val bitmap = decode(activity) ?: return
        // A destination with a null or empty path gets a fresh file from newFile.
        val target = if (destination.path.isNullOrEmpty()) Uri.fromFile(newFile(activity)) else destination
        FileOutputStream(File(target.path!!)).use {
            bitmap.compress(options.compressionFormat, options.compressionQuality, it)
        }
        activity.startActivity(
            Intent(activity, EditImageActivity::class.java)
                .putExtra(EditImageActivity.EXTRA_FILE, target)
                .putExtra(EditImageActivity.EXTRA_TYPE, type.value)
        )
    }

    private fun decode(activity: Activity): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // This bounds-only pass consumes the stream, so open is called again for the real decode.
        // use closes each stream.
        open(activity)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles the sample while the rounded-up reduced side still exceeds MAX_SIDE: a
        // 4000-pixel side gives 4000, 2000, then 1000 at sample 4. If the bounds pass failed, the
        // sizes are -1 and the sample stays 1.
        while ((maxOf(bounds.outWidth, bounds.outHeight) + sample - 1) / sample > MAX_SIDE) sample *= 2
        val decodeOptions = BitmapFactory.Options().apply { inSampleSize = sample }
        return open(activity)?.use { BitmapFactory.decodeStream(it, null, decodeOptions) }
    }

    private fun open(activity: Activity) =
        if (source.scheme == null || source.scheme == "file") File(source.path!!).inputStream()
        else activity.contentResolver.openInputStream(source)

    private fun newFile(activity: Activity): File {
        // The folder is cached in MediaSession after its first use, so later files land in the
        // same directory.
        val dir = MediaSession.getInstance().dir ?: File(activity.filesDir, "media").also {
            it.mkdirs()
            MediaSession.getInstance().dir = it
        }
        // PNG gets .png, and every other format gets .jpg.
        val extension = if (options.compressionFormat == Bitmap.CompressFormat.PNG) "png" else "jpg"
        return File(dir, "post_${System.currentTimeMillis()}.$extension")
    }

    companion object {
        /** Intent extra holding the Uri of a recorded video (a Parcelable Uri). */
        const val videoUriExtra = "com.selvotec.android.extra.VIDEO_URI"
        const val MAX_SIDE = 1080

        @JvmStatic
        fun of(source: Uri, destination: Uri, type: CreatePostFragment.PostType): Builder = Builder(source, destination, type)
    }
}
