/*
 * An activity that loads the image named by the profile_image intent extra into its image view
 * through loadProfileImage.
 */
package com.selvotec.android.commons.widgets

import com.selvotec.android.ViewIds
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.loadProfileImage

class ImageViewerDialog : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_viewer_dialog)
        getDecorRoot()
    }

    private fun getDecorRoot(){
        // The safe call on intent means a missing intent or a missing extra both give null.
        val profileImage = intent?.getStringExtra("profile_image")
        val imageView = findViewById<ImageView>(ViewIds.Id.imgViewer)
        // orEmpty stops a null extra from reaching Uri.parse, which does not accept null.
        imageView.loadProfileImage(Uri.parse(profileImage.orEmpty()))


    }
}
