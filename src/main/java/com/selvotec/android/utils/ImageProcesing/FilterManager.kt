package com.selvotec.android.utils.ImageProcesing

import android.content.Context

/**
 * Collects the filter strip's entries, then turns each entry's preview into the filtered version
 * of itself when the list is taken.
 */
object FilterManager {

    private val items = ArrayList<ThumbnailItem>()

    fun clear() {
        items.clear()
    }

    fun add(item: ThumbnailItem) {
        items.add(item)
    }

    /** The entries with their previews filtered; the shared source bitmap stays untouched. */
    fun getAll(context: Context?): List<ThumbnailItem> {
        for (item in items) {
            item.image = item.image?.let { item.filter.processFilter(it) }
        }
        return ArrayList(items)
    }
}
