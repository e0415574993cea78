/*
 * Hosts the image-adjust controls: three seek bars for brightness, contrast and saturation, a
 * horizontal wheel for rotation and tilts, and a row of text labels that open each tool. Seek-bar
 * and wheel callbacks are turned into offsets and forwarded to the AdjustListener and
 * ScrollingListener passed in through setListeners, while onClick swaps which panels are visible
 * and records the chosen EditType and starting progress. An EventBus message, received only while
 * the fragment is resumed, either stores a back flag or saves that state to AppPreferences and
 * returns to the label row. Views are looked up through a per-view cache that onDestroyView
 * empties.
 */
package com.selvotec.android.Fragment.editor

import com.selvotec.android.ViewIds.Id
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.Events
import com.selvotec.android.R
import com.selvotec.android.utils.ImageProcesing.HorizontalProgressWheelView
import com.selvotec.android.utils.ImageProcesing.HorizontalProgressWheelView.ScrollingListener
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat

class EditImageFragment : Fragment(), View.OnClickListener, OnSeekBarChangeListener,
    ScrollingListener {
    private var toolbar: Toolbar? = null
    private var menuItem: MenuItem? = null
    private val eventBus = EventBus.getDefault()
    /**
     * Set by every onClick branch except the three wheel-mode icons, and read in onEvent when it
     * saves the edit, so one of those branches must run before that save path does.
     */
    lateinit var editType: EditType
    /**
     * Progress of the opened tool's seek bar at the moment its label was clicked;
     * onProgressChanged does not update it, so onEvent saves that starting value, not the latest
     * one.
     */
    private var seekProgress = 0
    private var adjustListener: AdjustListener? = null
    private var scrollingListener: ScrollingListener? = null
    /**
     * Running sums of the wheel's deltaX in horizontal and vertical tilt mode, shown divided by
     * 42; nothing in this class resets them.
     */
    private var horizontalTilt = 0f
    private var verticalTilt = 0f
    /**
     * Maps view ids to looked-up views; created lazily and emptied in onDestroyView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Either listener may stay null; every forwarding callback checks first, and the values are
     * then only shown in this fragment.
     */
    fun setListeners(listener: AdjustListener, scrollingListener: ScrollingListener) {
        adjustListener = listener
        this.scrollingListener = scrollingListener
    }

    /**
     * Used for title changes in onClick and onEvent; until this is called those updates are
     * skipped through the null-checked calls.
     */
    fun setToolbarItems(toolbar: Toolbar, menuItem: MenuItem) {
        this.toolbar = toolbar
        this.menuItem = menuItem
    }

    override fun onResume() {
        super.onResume()
        // Paired with unregister in onPause, so onEvent only fires while the fragment is resumed.
        eventBus.register(this)
    }

    override fun onPause() {
        super.onPause()
        eventBus.unregister(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_edit_image, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Brightness and contrast run 0..200 starting at 100 so onProgressChanged can subtract 100
        // and report a centred offset, e.g. progress 150 gives 50; saturation runs 0..100 from 0
        // and is passed on unchanged. The ranges are set before the listeners below are attached,
        // so these initial values are not forwarded.
        val seekBar = findCachedViewById(Id.seekbar_brightness) as SeekBar
        seekBar.max = 200
        seekBar.progress = 100
        val seekBar2 = findCachedViewById(Id.seekbar_contrast) as SeekBar
        seekBar2.max = 200
        seekBar2.progress = 100
        val seekBar4 = findCachedViewById(Id.seekbar_saturation) as SeekBar
        seekBar4.max = 100
        seekBar4.progress = 0
        (findCachedViewById(Id.seekbar_brightness) as SeekBar).setOnSeekBarChangeListener(
            this
        )
        (findCachedViewById(Id.seekbar_contrast) as SeekBar).setOnSeekBarChangeListener(
            this
        )
        (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).setScrollingListener(
            this
        )
        (findCachedViewById(Id.seekbar_saturation) as SeekBar).setOnSeekBarChangeListener(
            this
        )
        (findCachedViewById(Id.txt_adjust) as TextView).setOnClickListener(this)
        (findCachedViewById(Id.txt_brightness) as TextView).setOnClickListener(this)
        (findCachedViewById(Id.txt_contimage) as TextView).setOnClickListener(this)
        (findCachedViewById(Id.txt_structimage) as TextView).setOnClickListener(this)
        (findCachedViewById(Id.img_vert_tilt) as ImageView).setOnClickListener(this)
        (findCachedViewById(Id.img_rotate) as ImageView).setOnClickListener(this)
        (findCachedViewById(Id.img_hori_tilt) as ImageView).setOnClickListener(this)
    }

    override fun onClick(v: View) {
        // Any click turns the menu item into Done; each branch then either switches the wheel mode
        // or opens one tool's panel and hides the label row.
        menuItem?.title = "Done"
        when (v.id) {
            // The three icon branches only change what the wheel reports through setOptions;
            // panels and editType stay as they are.
            R.id.img_hori_tilt -> {
                Toast.makeText(activity, "horizontal", Toast.LENGTH_SHORT).show()
                (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).setOptions(
                    "horizontal"
                )
            }
            R.id.img_rotate -> {
                Toast.makeText(activity, "rotate", Toast.LENGTH_SHORT).show()
                (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).setOptions(
                    "rotate"
                )
            }
            R.id.img_vert_tilt -> {
                (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).setOptions(
                    "vertical"
                )
                Toast.makeText(activity, "vertical", Toast.LENGTH_SHORT).show()
            }
            // Shows the straighten controls with the wheel and tilt icons, then clicks the rotate
            // icon so this method runs again through that branch and the wheel starts in rotate
            // mode.
            R.id.txt_adjust -> {
                editType = EditType.typeAdjust
                (findCachedViewById(Id.Straight) as LinearLayout).visibility =
                    View.GONE
                (findCachedViewById(Id.adjust_images) as LinearLayout).visibility =
                    View.VISIBLE
                (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).visibility =
                    View.VISIBLE
                (findCachedViewById(Id.const_tilts) as ConstraintLayout).visibility =
                    View.VISIBLE
                toolbar?.title = "Adjust"
                (findCachedViewById(Id.img_rotate) as ImageView).performClick()
                (findCachedViewById(Id.txt_labels) as LinearLayout).visibility =
                    View.GONE
            }
            // The brightness, contrast and structure branches share one pattern: set editType,
            // remember the bar's current progress, title the toolbar, show that tool's panel and
            // hide the adjust icons and label row.
            R.id.txt_brightness -> {
                editType = EditType.typeBrightness
                val seekBar = findCachedViewById(Id.seekbar_brightness) as SeekBar
                seekProgress = seekBar.progress
                toolbar?.title = "Brightness"
                (findCachedViewById(Id.bright) as LinearLayout).visibility =
                    View.VISIBLE
                (findCachedViewById(Id.adjust_images) as LinearLayout).visibility =
                    View.GONE
                (findCachedViewById(Id.txt_labels) as LinearLayout).visibility =
                    View.GONE
            }
            R.id.txt_contimage -> {
                editType = EditType.typeConstrast
                val seekBar2 = findCachedViewById(Id.seekbar_contrast) as SeekBar
                seekProgress = seekBar2.progress
                toolbar?.title = Html.fromHtml("Constrast")
                (findCachedViewById(Id.contras) as LinearLayout).visibility =
                    View.VISIBLE
                (findCachedViewById(Id.adjust_images) as LinearLayout).visibility =
                    View.GONE
                (findCachedViewById(Id.txt_labels) as LinearLayout).visibility =
                    View.GONE
            }
            R.id.txt_structimage -> {
                editType = EditType.typeStructure
                val seekBar4 = findCachedViewById(Id.seekbar_saturation) as SeekBar
                seekProgress = seekBar4.progress
                toolbar?.title = Html.fromHtml("Structure")
                (findCachedViewById(Id.sat) as LinearLayout).visibility = View.VISIBLE
                (findCachedViewById(Id.adjust_images) as LinearLayout).visibility =
                    View.GONE
                (findCachedViewById(Id.txt_labels) as LinearLayout).visibility =
                    View.GONE
            }
            else -> {
                // Runs for any view id not matched above; it repeats the adjust branch and also
                // recolours the toolbar title.
                toolbar?.setTitleTextColor(resources.getColor(R.color.colorDarkGrayText))
                editType = EditType.typeAdjust
                (findCachedViewById(Id.Straight) as LinearLayout).visibility =
                    View.GONE
                (findCachedViewById(Id.adjust_images) as LinearLayout).visibility =
                    View.VISIBLE
                (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).visibility =
                    View.VISIBLE
                (findCachedViewById(Id.const_tilts) as ConstraintLayout).visibility =
                    View.VISIBLE
                toolbar?.title = "Adjust"
                (findCachedViewById(Id.img_rotate) as ImageView).performClick()
                (findCachedViewById(Id.txt_labels) as LinearLayout).visibility =
                    View.GONE
            }
        }
    }

    /**
     * Acts as a back step: with the label row already showing it only stores editback true;
     * otherwise it stores editback false, saves the starting progress and editType name, resets
     * the toolbar and menu texts, and hides every tool panel so only the label row is left.
     */
    @Subscribe
    fun onEvent(event: Events.ActivityFragmentMessageEdit) {
        val visibility = (findCachedViewById(Id.txt_labels) as LinearLayout).visibility
        if (visibility == View.VISIBLE) {
            AppPreferences.setBoolean(activity, "editback", true)
        } else {
            AppPreferences.setBoolean(activity, "editback", false)
            toolbar?.title = ""
            menuItem?.title = "NEXT"
            AppPreferences.setInt(activity, "seekbarprogress", seekProgress)
            // Stored as the enum constant's name, e.g. typeBrightness.
            AppPreferences.setEncryptedString(
                activity,
                "EditType",
                editType.toString()
            )
            (findCachedViewById(Id.txt_labels) as LinearLayout).visibility =
                View.VISIBLE
            (findCachedViewById(Id.adjust_images) as LinearLayout).visibility =
                View.GONE
            (findCachedViewById(Id.range_slider) as HorizontalProgressWheelView).visibility =
                View.GONE
            (findCachedViewById(Id.const_tilts) as ConstraintLayout).visibility =
                View.GONE
            (findCachedViewById(Id.Straight) as LinearLayout).visibility = View.GONE
            (findCachedViewById(Id.bright) as LinearLayout).visibility = View.GONE
            (findCachedViewById(Id.contras) as LinearLayout).visibility = View.GONE
            (findCachedViewById(Id.sat) as LinearLayout).visibility = View.GONE
        }
    }

    /**
     * Called for user drags and also for the programmatic changes made by setBrightness,
     * setContrast and setSaturation, since the fromUser flag b is ignored. Contrast uses the same
     * minus-100 offset as brightness, e.g. progress 40 gives -60f.
     */
    override fun onProgressChanged(seekBar: SeekBar, i: Int, b: Boolean) {
        if (seekBar.id == R.id.seekbar_brightness && adjustListener != null) {
            adjustListener!!.onBrightnessChanged(i - 100)
        }
        if (seekBar.id == R.id.seekbar_contrast && adjustListener != null) {
            adjustListener!!.onContrastChanged((i - 100).toFloat())
        }
        if (seekBar.id == R.id.seekbar_saturation && adjustListener != null) {
            adjustListener!!.onSaturationChanged(i.toFloat())
        }
    }

    /**
     * Tracking start and stop are forwarded alike for all three bars, without saying which one
     * moved.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar) {
        if (adjustListener != null) {
            adjustListener!!.onTrackingStarted()
        }
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (adjustListener != null) {
            adjustListener!!.onTrackingStopped()
        }
    }

    /**
     * Rotation shows only the current deltaY divided by 42, not a running sum; e.g. deltaY 63
     * gives 1.5 under pattern ##.#. The listener gets the raw deltas, not the shown value.
     */
    override fun onRotationChanged(deltaX: Float, deltaY: Float) {
        val format = DecimalFormat("##.#").format((deltaY / 42).toDouble())
        (findCachedViewById(Id.txt_rotate) as TextView).text = format
        if (scrollingListener != null) {
            scrollingListener!!.onRotationChanged(deltaX, deltaY)
        }
    }

    /**
     * Unlike rotation, tilt adds each deltaX to a running sum before display, e.g. two deltas of
     * 21 give 42 and show 1.
     */
    override fun onHorizontalTiltChanged(deltaX: Float, deltaY: Float) {
        horizontalTilt += deltaX
        (findCachedViewById(Id.txt_hori_tilt) as TextView).text =
            DecimalFormat("##.#").format((horizontalTilt / 42).toDouble())
        if (scrollingListener != null) {
            scrollingListener!!.onHorizontalTiltChanged(deltaX, deltaY)
        }
    }

    override fun onVerticalTiltChanged(deltaX: Float, deltaY: Float) {
        verticalTilt += deltaX
        (findCachedViewById(Id.txt_vert) as TextView).text =
            DecimalFormat("##.#").format((verticalTilt / 42).toDouble())
        if (scrollingListener != null) {
            scrollingListener!!.onVerticalTiltChanged(deltaX, deltaY)
        }
    }

    /**
     * Nothing is forwarded when scrolling starts; only the stop is.
     */
    override fun onScrollingStarted() {}
    override fun onScrollStopped() {
        if (scrollingListener != null) {
            scrollingListener!!.onScrollStopped()
        }
    }

    /**
     * Each setter returns quietly while the view is absent, because findCachedViewById then gives
     * null and the nullable cast keeps it; otherwise the new progress fires onProgressChanged,
     * which forwards it as an offset.
     */
    fun setBrightness(brightness: Int) {
        val seekBar = findCachedViewById(Id.seekbar_brightness) as SeekBar?
        seekBar?.progress = brightness
    }

    fun setContrast(contrast: Int) {
        val seekBar = findCachedViewById(Id.seekbar_contrast) as SeekBar?
        seekBar?.progress = contrast
    }

    fun setSaturation(saturation: Int) {
        val seekBar = findCachedViewById(Id.seekbar_saturation) as SeekBar?
        seekBar?.progress = saturation
    }

    fun clearFindViewByIdCache() {
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    // Looks up views by id once and keeps them until the view is destroyed
    fun findCachedViewById(id: Int): View? {
        // A null entry counts as not found, so an id missing from the layout is searched again on
        // every call.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            // Before onCreateView or after the view is destroyed there is no root, and null is
            // returned without caching anything.
            val root = view ?: return null
            cachedView = root.findViewById(id)
            viewCache!![id] = cachedView
        }
        return cachedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Emptied here because a recreated view would otherwise be served views of the old layout
        // from the cache.
        clearFindViewByIdCache()
    }

    /**
     * Brightness and contrast arrive as offsets from 100, saturation as raw progress 0..100.
     */
    interface AdjustListener {
        fun onBrightnessChanged(brightness: Int)
        fun onSaturationChanged(saturation: Float)
        fun onContrastChanged(contrast: Float)
        fun onTrackingStarted()
        fun onTrackingStopped()
    }

    /**
     * Constant names are what onEvent saves under EditType, so renaming one changes the stored
     * value.
     */
    enum class EditType {
        typeAdjust, typeBrightness, typeConstrast, typeStructure
    }
}
