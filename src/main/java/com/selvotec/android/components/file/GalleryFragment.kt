/*
 * Shows a 3-column grid of device gallery images under a large preview and lets the user pick one
 * to post. Loading fills the adapter with paths and preselects the first one into the shared
 * MediaSession. A tapped cell calls accept, which updates the preview, replaces
 * session.fileToUpload and expands the app bar. Pull-to-refresh clears the list and loads it
 * again. Next reads session.fileToUpload: a GIF is stored in preferences and CreatePostFragment is
 * opened, while other images go through ImageProcessor2 with JPEG output.
 */
package com.selvotec.android.components.file

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.Callback
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.commons.cache.MediaSession
import com.selvotec.android.commons.ui.ToolbarView
import com.selvotec.android.utils.ImageProcesing.ImageProcessor2
import com.selvotec.android.utils.getGalleryImagePaths
import com.selvotec.android.utils.getMimeType
import kotlinx.android.synthetic.main.activity__gallery.*
import java.io.File

class GalleryFragment : BaseFragment(), ToolbarView.BackListener, ToolbarView.NextListener,
    ToolbarView.CancelListener, FileCallback, Callback {
    /**
     * Offset in pixels that the item decoration applies around each grid cell.
     */
    private val spacing = 2
    private var adapter: GalleryAdapter? = null
    /**
     * Shared singleton; its fileToUpload is the current selection that onNextClick reads.
     */
    private val session = MediaSession.getInstance()
    /**
     * Null until loadGalleryItems runs; replaced on each reload.
     */
    private var paths: ArrayList<String>? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity__gallery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()

    }

    private fun createSpacingDecoration(): RecyclerView.ItemDecoration {
        return object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: androidx.recyclerview.widget.RecyclerView,
                state: androidx.recyclerview.widget.RecyclerView.State
            ) {
                // Each cell gets spacing on its left, right and bottom, so two neighbouring cells
                // end up 2 + 2 = 4 px apart.
                outRect.left = spacing
                outRect.right = spacing
                outRect.bottom = spacing
                // Only the first row of the 3-column grid gets top spacing
                if (parent.getChildLayoutPosition(view) in 0..2) {
                    outRect.top = spacing
                }
            }
        }
    }

    private fun setupViews() {
        // The casts choose which listener interface each setter receives, since the fragment
        // implements all of them.
        xToolbar
            .setBackListener(this as ToolbarView.BackListener)
            .setTitleListener(this as ToolbarView.CancelListener)
            .setOnClickNextListener(this as ToolbarView.NextListener)
        adapter = GalleryAdapter(baseActivity)
        xToolbar.findViewById<View>(R.id.mIconBack).visibility = View.GONE
        // Must run before any cell is released, because GalleryAdapter.handle dereferences its
        // listener with !!.
        adapter?.setListener(this)
        xGalleryRecyclerView.adapter = adapter
        xGalleryRecyclerView.setHasFixedSize(true)
        // The column count of 3 must match the 0..2 first-row range in createSpacingDecoration.
        xGalleryRecyclerView.layoutManager = GridLayoutManager(baseActivity,3)
        xGalleryRecyclerView.addItemDecoration(createSpacingDecoration())
        loadGalleryItems()
        // The old paths and adapter items are cleared first so the reload does not append to stale
        // entries.
        swGallery.setOnRefreshListener {
            paths?.clear()
            adapter?.clearItems()
            loadGalleryItems()
        }
    }

    private fun loadGalleryItems() {
        paths = ArrayList()
        paths = getGalleryImagePaths(baseActivity)
        // The first gallery path becomes both the upload file and the preview, so the grid opens
        // with an image already chosen; with no photos nothing is chosen and the grid opens empty.
        session.fileToUpload = paths.orEmpty().firstOrNull()?.let { File(it) }
        session.fileToUpload?.let { loadPreview(it) }
        // Uses !!, so setupViews must have created the adapter before this runs.
        adapter!!.setItems(paths)
        // Stops the refresh spinner after a pull-to-refresh; on the first load it is not
        // refreshing, so nothing changes.
        if (swGallery.isRefreshing) {
            swGallery.setRefreshing(false)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pauses the Glide requests tied to this fragment while it is paused.
        Glide.with(this).pauseRequests()
    }

    /**
     * Reached from GalleryAdapter.handle when a grid cell is released.
     */
    override fun accept(file: File) {
        loadPreview(file)
        session.fileToUpload = file
        // Expands the app bar with animation so the new preview is visible.
        xAppBarContainer.setExpanded(true, true)
    }

    /**
     * Shows default_img while the center-cropped preview is loading.
     */
    private fun loadPreview(file: File) {
        Glide
            .with(this)
            .load(file)
            .apply(RequestOptions().centerCrop().placeholder(R.drawable.default_img))
            .into(xPreview)
    }

    /**
     * Back does nothing here; setupViews also hides the back icon.
     */
    override fun onBackClick() {
    }

    override fun onNextClick() {
        // With no selection, such as an empty gallery, Next does nothing.
        val imagePath = session.fileToUpload ?: return
        val data = imagePath.toString()
        val imageUri = Uri.parse(data)
        // _uri is the file-scheme form used only for the MIME lookup, while imageUri parses the
        // bare path for ImageProcessor2.
        val _uri = Uri.fromFile(imagePath)
        val resolver = baseActivity.contentResolver

        if (getMimeType(_uri, resolver) == "image/gif") {
            // The GIF path travels in encrypted preferences under "finalImage", not as an intent
            // extra; the intent carries only the GIF type value and name.
            AppPreferences.setEncryptedString(
                baseActivity, "finalImage",
                data
            )
            val referencesIntent = Intent(baseActivity, CreatePostFragment::class.java).putExtra(
                "type",
                CreatePostFragment.PostType.GIF.value
            ).putExtra(
                "MimeType",
                CreatePostFragment.PostType.GIF.name
            )

                startActivity(referencesIntent)

        } else {
            if (!data.equals("null", ignoreCase = true)) {
                val ip = ImageProcessor2.of(imageUri, Uri.parse(""), CreatePostFragment.PostType.GALLERY)
                // Builds the processor, applies the JPEG options and then hands it to
                // on(baseActivity).
                compressImage(ip.build())
                    .on(baseActivity)
            }
        }
    }

    override fun onTitleClick() {
    }

    /**
     * Only the compression format is set; every other ImageOptions setting keeps its default.
     */
    private fun compressImage(processor: ImageProcessor2): ImageProcessor2 {
        val builder = ImageProcessor2.ImageOptions()
        builder.setCompressionFormat(Bitmap.CompressFormat.JPEG)
        return processor.withOptions(builder)
    }

    override fun onDone() {
    }

}
