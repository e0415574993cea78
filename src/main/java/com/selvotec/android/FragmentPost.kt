/*
 * Offers four ways to start a post. Gallery and text editor are child fragments that select swaps
 * into frame_post_container, marking the chosen button. Camera starts a screen for a result, and
 * onActivityResult passes that photo to ImageProcessor2 as a camera post. Video starts its own
 * activity. onVolumeClick reaches this fragment only between onStart and onStop, while it is
 * registered with EventBus.
 */
package com.selvotec.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.selvotec.android.Activity.General.Activity__camera
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Model.Events
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.components.file.GalleryFragment
import com.selvotec.android.components.photo.TextEditorFragment
import com.selvotec.android.components.video.CameraXVideoActivity
import com.selvotec.android.utils.ImageProcesing.ImageProcessor2
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Root of the post tab: the user picks a gallery photo or GIF, a camera photo, a video or a text
 * post. Gallery and text are shown in this tab's container; camera and video open their own
 * screens. A volume key on this tab works as the camera shutter button.
 */
class FragmentPost : BaseFragment() {

    companion object {
        private const val CAMERA_REQUEST = 1201
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_post, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtPostGallery).setOnClickListener {
            select(it, GalleryFragment())
        }
        view.findViewById<TextView>(R.id.txtPostText).setOnClickListener {
            select(it, TextEditorFragment())
        }
        view.findViewById<TextView>(R.id.txtPostCamera).setOnClickListener { openCamera() }
        view.findViewById<TextView>(R.id.txtPostVideo).setOnClickListener {
            startActivity(Intent(baseActivity, CameraXVideoActivity::class.java))
        }
    }

    private fun select(choice: View, fragment: Fragment) {
        // Only the tapped view among the four is marked selected. Camera and video don't call
        // this, so tapping them leaves the previous choice marked.
        listOf(R.id.txtPostGallery, R.id.txtPostText, R.id.txtPostCamera, R.id.txtPostVideo).forEach {
            requireView().findViewById<View>(it).isSelected = it == choice.id
        }
        // replace removes whichever editor was shown before, so the container holds one at a time.
        childFragmentManager.beginTransaction()
            .replace(R.id.frame_post_container, fragment)
            .commit()
    }

    private fun openCamera() {
        startActivityForResult(Intent(baseActivity, Activity__camera::class.java), CAMERA_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // The camera screen returns the photo's URI as a string in "imageprofile". A result
            // without that extra is ignored.
            val image = data?.getStringExtra("imageprofile") ?: return
            // The photo goes on like a gallery image: compressed to JPEG, then to the post screen.
            val options = ImageProcessor2.ImageOptions()
            options.setCompressionFormat(Bitmap.CompressFormat.JPEG)
            ImageProcessor2.of(Uri.parse(image), Uri.parse(""), CreatePostFragment.PostType.CAMERA)
                .build()
                .withOptions(options)
                .on(baseActivity)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVolumeClick(event: Events.VolumeClick) {
        // message is a nullable Boolean, hence the == true check. isVisible keeps a hidden tab
        // from opening the camera.
        if (event.message == true && isVisible) openCamera()
    }

    override fun onStart() {
        super.onStart()
        // Registering here and unregistering in onStop keeps the calls paired; EventBus refuses to
        // register the same subscriber twice.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}
