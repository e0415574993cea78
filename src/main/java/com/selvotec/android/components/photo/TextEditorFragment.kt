/*
 * Lets the user type a message over a coloured background, change the background from a horizontal
 * colour list and swap the font at random, then renders the framed text to an image. The Done
 * button checks for non-blank text and hides the hint and cursor. It then asks for storage
 * permissions and, once granted, draws frame_text into a bitmap. The bitmap's URI is stored
 * encrypted under "finalImage" and CreatePostFragment is started with the TEXT post type.
 * onDestroy reads that same preference key back and passes the URI to ImageProcessor.clearImage.
 */
package com.selvotec.android.components.photo

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Adapter.ColorAdapter
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.commons.widgets.AutoFitEditText
import com.selvotec.android.commons.widgets.KeyboardUtils
import com.selvotec.android.utils.ImageProcesing.ImageProcessor
import com.selvotec.android.utils.saveBitmapToUri

import java.util.Random

class TextEditorFragment: BaseFragment() {
    private var fontMap: Map<String, Typeface>? = null
    private var colorAdapter: ColorAdapter? = null
    /**
     * Last chosen background colour; set to colors[0] at the end of setupColors and replaced by
     * each adapter click.
     */
    private var selectedColor: Int? = null

    /**
     * Filled by setupColors with ten random opaque colours; index 0 becomes the initial
     * background.
     */
    private var colors = ArrayList<Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_text_editor, container, false)
    }


    /**
     * setupColors attaches the font button listener before loadSystemFonts fills fontMap. That
     * order works because fontMap is only read when the button is clicked.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setupEditText()
        setupColors()
        loadSystemFonts()
    }

    companion object {

    }



    private fun setupColors() {
        val rnd = Random()
        // 0..9 is inclusive, giving ten colours. Alpha 255 makes each one fully opaque, and
        // nextInt(256) picks each channel from 0 to 255.
        for (i in 0..9) {
            colors.add(Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256)))
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_colors).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)

        // The callback paints frame_text, the view that saveImage later draws into the bitmap, so
        // the picked colour ends up in the saved image.
        colorAdapter = ColorAdapter(requireActivity(), colors) { color ->
            selectedColor = color

            requireView().findViewById<FrameLayout>(R.id.frame_text).setBackgroundColor(color)
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_colors).adapter = colorAdapter
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).addTextChangedListener(textWatcher)
        // Switch the message to a random system font
        requireView().findViewById<ImageView>(R.id.imgChangeFont).setOnClickListener {
            // Picks a random key position in [0, size), so with 5 fonts nextInt(5) returns 0 to 4.
            // fontMap!! throws if loadSystemFonts has not set the map.
            requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).typeface =
                fontMap?.get((fontMap ?: emptyMap()).keys.elementAt(rnd.nextInt(fontMap!!.size)))
            requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).refit()
        }

        requireView().findViewById<Button>(R.id.imgTextDone).setOnClickListener {
            val text = requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).text

            // trim() rejects whitespace-only input, so a message of only spaces never reaches
            // saveImage.
            if (text.trim().isNotEmpty()) {
                // The hint is blanked and the cursor hidden before saveImage renders frame_text.
                requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).hint = ""
                requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).isCursorVisible = false
                view?.requestFocus()
                AppUtils.hideKeyboard(activity)
                saveImage()
            }
        }

        // The first random colour becomes the starting background, and the same list is handed to
        // the adapter again.
        selectedColor = colors[0]
        requireView().findViewById<FrameLayout>(R.id.frame_text).setBackgroundColor(selectedColor!!)
        colorAdapter?.setColors(colors)
    }

    override fun onResume() {
        super.onResume()
        // Turns the cursor back on after Done hid it, so the field can be edited again when the
        // fragment resumes.
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).isCursorVisible = true
    }

    fun setupEditText() {
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).isEnabled = true
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).setFocusableInTouchMode(true)
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).isFocusable = true
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).setEnableSizeCache(true)
        // The text is fitted no smaller than 60 and to at most 15 lines, with the size cache
        // enabled.
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).setMinTextSize(60f)
        requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage).setMaxLines(15)

        KeyboardUtils.setupHideOnTouch(
            activity as Activity, requireView().findViewById<FrameLayout>(R.id.frame_text),
            requireView().findViewById<AutoFitEditText>(R.id.edtNewMessage)
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reads back the URI that saveImage stored under "finalImage" and hands it to
        // ImageProcessor.clearImage when the fragment is destroyed.
        val uri = Uri.parse(AppPreferences.getEncryptedString(activity, "finalImage"))
        uri?.let {
            ImageProcessor.clearImage(it)
        }
    }


    private fun saveImage() {
        // Requests both storage permissions through Dexter; the image is only rendered inside the
        // callback when every permission is granted.
        Dexter.withActivity(activity as Activity)
            .withPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .withListener(object : MultiplePermissionsListener {
                override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                    if (report!!.areAllPermissionsGranted()) {

                        // The bitmap matches frame_text's pixel size at 4 bytes per pixel, so a
                        // 1080×1080 frame takes about 4.7 MB. createBitmap throws if the frame has
                        // not been laid out and its width or height is 0.
                        val bitmap = Bitmap.createBitmap(requireView().findViewById<FrameLayout>(R.id.frame_text).width, requireView().findViewById<FrameLayout>(R.id.frame_text).height, Bitmap.Config.ARGB_8888)
                        val c = Canvas(bitmap)
                        // Draws the frame and its children, including the background colour set by
                        // the adapter, onto the bitmap's canvas.
                        requireView().findViewById<FrameLayout>(R.id.frame_text).draw(c)

                        val uri = bitmap.saveBitmapToUri()
                        // Stored under the same key that onDestroy reads to clear the image.
                        AppPreferences.setEncryptedString(activity, "finalImage", uri.toString())
                        startActivity(
                            Intent(activity, CreatePostFragment::class.java)
                                .putExtra("type", CreatePostFragment.PostType.TEXT.value)
                        )

                    } else {

                        // If any permission is denied, only a toast appears and no image is saved.
                        Toast.makeText(activity, "Permissions are not granted!", Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                override fun onPermissionRationaleShouldBeShown(
                    permissions: MutableList<PermissionRequest>?,
                    token: PermissionToken?
                ) {
                    // Continues straight to the permission request without showing a custom
                    // rationale.
                    token?.continuePermissionRequest()
                }
            }).check()
    }

    /**
     * Shows how many characters remain out of 300. For example, 12 typed characters give "288
     * /300", and the count goes negative past 300.
     */
    private val textWatcher: TextWatcher = object: TextWatcher{
        override fun afterTextChanged(editable: Editable?) {
            (requireView().findViewById<TextView>(R.id.lblTextWatcher)).text = "${300 - editable?.toString()?.length!!} /300"
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }
    }

    private fun loadSystemFonts() {
        // Read the hidden static font map of Typeface via reflection
        val field = Typeface::class.java.getDeclaredField("sSystemFontMap")
        field.isAccessible = true
        // The field is static, so Field.get ignores its argument and returns the class-level map;
        // the cast to Map<String, Typeface> is unchecked.
        fontMap = field.get(android.R.attr.typeface) as Map<String, Typeface>
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
