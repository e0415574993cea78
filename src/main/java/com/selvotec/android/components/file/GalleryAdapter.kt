/*
 * Binds a list of image path strings to square GalleryItemView cells and passes a tapped cell's
 * file on to one registered FileCallback. Each bound view gets the adapter itself as its
 * FileHandler, so a release in a cell calls handle, which forwards the file to the weakly held
 * callback.
 */
package com.selvotec.android.components.file

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.commons.adapters.MediaAdapterBase
import com.selvotec.android.commons.adapters.ViewHolder
import java.io.File
import java.lang.ref.WeakReference

class GalleryAdapter(private val context: Context) : MediaAdapterBase<String, GalleryItemView>(), FileHandler {
    /**
     * Held weakly so the adapter does not keep the callback alive. It is null until setListener
     * runs, and handle needs it to be set.
     */
    private var listenerRef: WeakReference<FileCallback>? = null

    override fun createItemView(parent: ViewGroup, viewType: Int): GalleryItemView {
        return newGalleryItem(parent, viewType)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bindItem(holder as ViewHolder<GalleryItemView>, position)
    }

    fun setListener(listener: FileCallback) {
        listenerRef = WeakReference(listener)
    }

    protected fun newGalleryItem(parent: ViewGroup, viewType: Int): GalleryItemView {
        return GalleryItemView(context)
    }

    fun bindItem(viewHolder: ViewHolder<GalleryItemView>, position: Int) {
        val itemView = viewHolder.getView()
        itemView.setListener(this)
        // items is the list passed to setItems, and the RecyclerView position indexes it directly.
        val file = items[position]
        itemView.loadThumbnail(file)
    }

    override fun handle(file: File) {
        listenerRef!!.get()?.accept(file)
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

}
