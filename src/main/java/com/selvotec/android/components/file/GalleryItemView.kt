/*
 * A square grid cell that shows one image file as a center-cropped thumbnail and reports that file
 * to a FileHandler when its ImageTarget release fires. GalleryAdapter calls setListener and then
 * loadThumbnail on every bind, so the stored file and listener are those of the latest binding.
 */
package com.selvotec.android.components.file

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.R
import com.selvotec.android.commons.touch.ImageTarget
import com.selvotec.android.commons.touch.ThumbnailLoader
import java.io.File
import java.lang.ref.WeakReference

class GalleryItemView

    (context: Context) : RelativeLayout(context),ImageTarget {
    internal var mMediaThumb: ImageView
    internal var context: Context = context
    // Created with this view as its ImageTarget, then attached to the thumbnail ImageView in
    // loadThumbnail.
    private val thumbnailLoader = ThumbnailLoader.create(this)
    private var listenerRef: WeakReference<FileHandler>? = null
    private var file: File? = null


    init {
        mMediaThumb = View
            .inflate(context, R.layout.media_item_view, this)
            .findViewById<View>(R.id.mMediaThumb) as ImageView
    }

    internal fun setListener(listener: FileHandler) {
        listenerRef = WeakReference(listener)
    }

    // Glide first shows a thumbnail at 30% of the request's size, then the full image decoded at
    // 350×350 and center-cropped.
    fun loadThumbnail(file: String) {
        this.file = File(file)
        thumbnailLoader.attach(mMediaThumb)
        Glide
            .with(getContext())
            .load(this.file)
            .thumbnail(0.30F)
            .apply(RequestOptions
                .overrideOf(350,350)
                .centerCrop())
            .into(mMediaThumb)
    }

    // Square items: the height follows the width spec
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    override fun onRelease() {
        // setListener must have run first; if the handler has been collected, nothing happens.
        listenerRef!!.get()?.handle(file)
    }
}
