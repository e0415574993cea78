/*
 * Takes a photo with a CameraView tied to this activity's lifecycle and hands the saved file back
 * to the caller. A tap on btnCapture hides the button and asks for a picture. onPictureTaken
 * writes the picture to a JPEG and, once the write reports a file, sets RESULT_OK and finishes. A
 * failed write or a camera error shows the button again with a toast, so the user can retry. The
 * two icons switch the lens or leave with no result.
 */
package com.selvotec.android.Activity.General

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.Toast
import com.otaliastudios.cameraview.CameraException
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.PictureResult
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity_camera.*
import java.io.File

/**
 * Takes one photo. The JPEG is written under the app's external Pictures folder and its file Uri
 * goes back to the caller as the String extra "imageprofile".
 */
class Activity__camera : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)

        // With the activity as lifecycle owner, the view opens and closes the camera with the
        // activity, so nothing here starts or stops it.
        cameraView.setLifecycleOwner(this)
        cameraView.addCameraListener(object : CameraListener() {
            override fun onPictureTaken(result: PictureResult) {
                // The millisecond timestamp in the name gives shots taken one after another
                // separate files.
                val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_${System.currentTimeMillis()}.jpg")
                // The write finishes on a callback, and saved is null when it failed.
                result.toFile(file) { saved ->
                    if (saved != null) {
                        setResult(RESULT_OK, Intent().putExtra("imageprofile", Uri.fromFile(saved).toString()))
                        finish()
                    } else {
                        btnCapture.visibility = View.VISIBLE
                        Toast.makeText(this@Activity__camera, getString(R.string.camera_error), Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onCameraError(exception: CameraException) {
                btnCapture.visibility = View.VISIBLE
                Toast.makeText(this@Activity__camera, getString(R.string.camera_error), Toast.LENGTH_SHORT).show()
            }
        })

        btnCapture.setOnClickListener {
            // Hidden until the photo is saved, so one tap takes one photo.
            btnCapture.visibility = View.INVISIBLE
            cameraView.takePicture()
        }
        imgSwitchCamera.setOnClickListener { cameraView.toggleFacing() }
        imgCloseCamera.setOnClickListener { finish() }
    }
}
