package com.selvotec.android.utils.ImageProcesing

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * File work around picked and processed images.
 */
object ImageProcessor {

    /**
     * Deletes a processed image once it has been posted. Only files the app wrote (file Uris) are
     * deleted.
     */
    fun clearImage(uri: Uri) {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            uri.path?.let { File(it).delete() }
        }
    }

    /**
     * A readable file path for the Uri: a file Uri's own path, or a copy of the content in the app's
     * cache. Null when the content cannot be opened.
     */
    fun getFilePath(context: Context, uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val file = File(context.cacheDir, getFile(context, uri).name)
        input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
        return file.path
    }

    /**
     * A File named as the Uri's content is named (its display name, else its last path segment).
     */
    fun getFile(context: Context, uri: Uri): File {
        var name: String? = null
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) name = it.getString(0)
            }
        }
        return File(name ?: uri.lastPathSegment ?: "file")
    }
}
