package com.selvotec.android.utils.ImageProcesing

import android.graphics.Bitmap
import com.zomato.photofilters.imageprocessors.Filter

/** One entry of the filter strip: a small preview of the photo and the filter it stands for. */
class ThumbnailItem {
    var name: String? = null
    var image: Bitmap? = null
    /** The plain entry keeps a filter with no steps, which leaves the photo as it is. */
    var filter: Filter = Filter()
}
