/*
 * Holds the full-size photo, a scaled preview and the current edit settings as plain fields. Each
 * callback from the filter strip, the adjust panel or the tilt wheel updates one field and calls
 * refreshPreview, which runs render on the preview. NEXT runs the same render on the full-size
 * photo, writes it as a JPEG and opens the composer. Both tool fragments are added once and are
 * only swapped by visibility.
 */
package com.selvotec.android.components.editor

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Camera
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.editor.EditImageFragment
import com.selvotec.android.Fragment.editor.FilterListFragment
import com.selvotec.android.Model.Events
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.ImageProcesing.HorizontalProgressWheelView
import com.zomato.photofilters.imageprocessors.Filter
import com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter
import com.zomato.photofilters.imageprocessors.subfilters.SaturationSubfilter
import org.greenrobot.eventbus.EventBus
import java.io.File
import java.io.FileOutputStream

/**
 * Photo editor between picking a photo and the post composer: a filter strip (FilterListFragment)
 * and the adjust / brightness / contrast / structure tools (EditImageFragment) act on a preview;
 * NEXT renders the full photo with the same settings, stores it as "finalImage" and opens
 * CreatePostFragment.
 */
class EditImageActivity : BaseActivity(), FilterListFragment.FilterListener, EditImageFragment.AdjustListener,
    HorizontalProgressWheelView.ScrollingListener {

    /**
     * Full-resolution decode of the picked file; only goToComposer renders from it.
     */
    private lateinit var original: Bitmap
    /**
     * Its longest side is at most PREVIEW_SIDE. Every live edit renders from this copy and never
     * from the last rendered result, so settings do not stack up.
     */
    private lateinit var preview: Bitmap
    private lateinit var editImageFragment: EditImageFragment
    private var filter: Filter? = null
    private var brightness = 0
    private var contrast = 0f
    private var saturation = 0f
    /**
     * rotation, horizontalTilt and verticalTilt are degrees summed from wheel deltas, not absolute
     * wheel positions.
     */
    private var rotation = 0f
    private var horizontalTilt = 0f
    private var verticalTilt = 0f
    private var postType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_image)
        setupToolbar()
        supportActionBar?.title = ""
        val file: Uri = intent.getParcelableExtra(EXTRA_FILE)!!
        postType = intent.getStringExtra(EXTRA_TYPE) ?: CreatePostFragment.PostType.GALLERY.value
        // The Uri's path is read as a file path, so EXTRA_FILE must be a file Uri, such as the one
        // ImageProcessor2.on sends.
        original = BitmapFactory.decodeFile(file.path)
        // A 3000x2000 photo gives scale 0.2 and a 600x400 preview, while a 400x300 photo keeps
        // scale 1. The maxOf(1, ...) below keeps a very thin image, such as 6000x5, from getting a
        // zero-pixel side.
        val scale = minOf(1f, PREVIEW_SIDE.toFloat() / maxOf(original.width, original.height))
        preview = Bitmap.createScaledBitmap(original, maxOf(1, (original.width * scale).toInt()), maxOf(1, (original.height * scale).toInt()), true)
        findViewById<ImageView>(R.id.imgEditPreview).setImageBitmap(preview)

        val filterListFragment = FilterListFragment.newInstance(file)
        filterListFragment.filterListener = this
        editImageFragment = EditImageFragment()
        editImageFragment.setListeners(this, this)
        supportFragmentManager.beginTransaction()
            .replace(R.id.filterListContainer, filterListFragment)
            .replace(R.id.editImageContainer, editImageFragment)
            .commit()

        findViewById<TextView>(R.id.tabFilter).setOnClickListener { showTools(false) }
        findViewById<TextView>(R.id.tabEdit).setOnClickListener { showTools(true) }
        // The filter strip is shown first.
        showTools(false)
    }

    private fun showTools(edit: Boolean) {
        findViewById<View>(R.id.filterListContainer).visibility = if (edit) View.GONE else View.VISIBLE
        findViewById<View>(R.id.editImageContainer).visibility = if (edit) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tabFilter).isSelected = !edit
        findViewById<TextView>(R.id.tabEdit).isSelected = edit
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_edit_image, menu)
        // The fragment receives the toolbar and the NEXT item. onOptionsItemSelected reads that
        // item's title to decide what a tap does.
        editImageFragment.setToolbarItems(findViewById<Toolbar>(R.id.toolbar), menu.findItem(R.id.action_edit_next))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_edit_next) {
            // "Done" closes the open tool panel; "NEXT" goes on to the composer
            if (item.title.toString().equals("Done", ignoreCase = true)) {
                EventBus.getDefault().post(Events.ActivityFragmentMessageEdit("done"))
            } else {
                goToComposer()
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // the edit panel marks "editback" when its tool list is already showing: then leave
        AppPreferences.setBoolean(this, "editback", true)
        if (findViewById<View>(R.id.editImageContainer).visibility == View.VISIBLE) {
            EventBus.getDefault().post(Events.ActivityFragmentMessageEdit("back"))
        }
        // The flag is set before the event is posted, so with the edit panel hidden Back always
        // leaves. With the panel visible, whether it leaves depends on the flag's value after the
        // "back" event is posted.
        if (AppPreferences.getBoolean2(this, "editback")) super.onBackPressed()
    }

    override fun onFilterSelected(filter: Filter?) {
        this.filter = filter
        refreshPreview()
    }

    override fun onBrightnessChanged(brightness: Int) {
        this.brightness = brightness
        refreshPreview()
    }

    override fun onSaturationChanged(saturation: Float) {
        this.saturation = saturation
        refreshPreview()
    }

    override fun onContrastChanged(contrast: Float) {
        this.contrast = contrast
        refreshPreview()
    }

    override fun onTrackingStarted() {}

    override fun onTrackingStopped() {}

    override fun onScrollingStarted() {}

    override fun onRotationChanged(deltaX: Float, deltaY: Float) {
        // Only deltaY turns the picture, and only deltaX tilts it in the two methods below. Each
        // 42 units of drag add one degree, so a delta of 84 adds 2.
        rotation += deltaY / 42
        refreshPreview()
    }

    override fun onHorizontalTiltChanged(deltaX: Float, deltaY: Float) {
        horizontalTilt += deltaX / 42
        refreshPreview()
    }

    override fun onVerticalTiltChanged(deltaX: Float, deltaY: Float) {
        verticalTilt += deltaX / 42
        refreshPreview()
    }

    override fun onScrollStopped() {}

    private fun refreshPreview() {
        findViewById<ImageView>(R.id.imgEditPreview).setImageBitmap(render(preview))
    }

    /** The filter, then brightness, contrast (-100..100) and structure (0..100), then the turn. */
    private fun render(source: Bitmap): Bitmap {
        // Without a filter the source passes straight on; the brightness, contrast and saturation
        // filter always runs on the result.
        val filtered = filter?.processFilter(source) ?: source
        val adjusted = Filter()
            .addSubFilter(BrightnessSubFilter(brightness))
            .addSubFilter(ContrastSubFilter(1f + contrast / 100f))
            .addSubFilter(SaturationSubfilter(1f + saturation / 100f))
            .processFilter(filtered)
        // With nothing to turn, the extra bitmap and canvas work is skipped.
        if (rotation == 0f && horizontalTilt == 0f && verticalTilt == 0f) return adjusted
        val matrix = Matrix()
        val camera = Camera()
        camera.rotateY(horizontalTilt)
        camera.rotateX(verticalTilt)
        // Camera tilts about the matrix origin. preTranslate first moves the bitmap's centre to
        // that origin, the in-plane rotation is then added about it, and postTranslate moves it
        // back, so both tilt and turn pivot on the centre. For a 600x400 bitmap this is a shift by
        // (-300, -200) and back.
        camera.getMatrix(matrix)
        matrix.preTranslate(-adjusted.width / 2f, -adjusted.height / 2f)
        matrix.postRotate(rotation)
        matrix.postTranslate(adjusted.width / 2f, adjusted.height / 2f)
        // The output has the same size as the input, so corners turned outside are cut off.
        // Uncovered areas stay transparent, because a new ARGB_8888 bitmap starts with every pixel
        // zero.
        val out = Bitmap.createBitmap(adjusted.width, adjusted.height, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(adjusted, matrix, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }

    private fun goToComposer() {
        // Each press writes a new timestamped file under files/media.
        val dir = File(filesDir, "media").apply { mkdirs() }
        val out = File(dir, "edited_${System.currentTimeMillis()}.jpg")
        FileOutputStream(out).use { render(original).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The edited image's Uri is passed on through the "finalImage" preference rather than
        // through the Intent.
        AppPreferences.setEncryptedString(this, "finalImage", Uri.fromFile(out).toString())
        // MimeType is the name of the PostType whose value equals postType. first throws
        // NoSuchElementException if none matches, so EXTRA_TYPE must carry one of those values.
        startActivity(
            Intent(this, CreatePostFragment::class.java)
                .putExtra("type", postType)
                .putExtra("MimeType", CreatePostFragment.PostType.values().first { it.value == postType }.name)
        )
    }

    companion object {
        const val EXTRA_FILE = "file"
        const val EXTRA_TYPE = "type"
        /**
         * Longest side of the preview, in pixels.
         */
        const val PREVIEW_SIDE = 600
    }
}
