/*
 * Runs a three-step account verification form: the user enters at least three hashtags as chips,
 * picks an ID document (image or PDF) from a content picker, and takes a photo with the camera,
 * then submits all three as one multipart request. Tab clicks and Continue buttons move between
 * steps through the applyStepNStyles methods, which show one step panel and colour the tabs from
 * the stepNDone flags. onActivityResult fills idProofUri and photoBitmap from the picker (3000)
 * and camera (7000) results. getDecorRoot builds the upload from that shared state, and
 * processInfoResponse closes the screen when the reply succeeds.
 */
package com.selvotec.android.Activity.Account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.MimeTypeMap
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.chip.Chip
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.ImageProcesing.ImageProcessor
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_request_verification.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class RequestVerificationActivity : BaseActivity() {

    /**
     * Absolute path of the file the camera writes to, set by createImageFile and kept across
     * recreation through onSaveInstanceState and onCreate; the 7000 result reads it, so it must be
     * initialised before that result arrives.
     */
    private lateinit var mCurrentPhotoPath: String
    private var options: MutableList<Option> = ArrayList()

    /**
     * Set by the 3000 picker result and cleared by Cancel in step 2; getDecorRoot refuses to
     * submit while it is null.
     */
    private var idProofUri: Uri? = null
    /**
     * Decoded camera photo; it is only set by the 7000 result and is compressed again at submit
     * time.
     */
    private var photoBitmap: Bitmap? = null

    /**
     * Progress flags read by the tab styling and the submit checks; step1Done is also recomputed
     * from the chip count by updateStep1Done.
     */
    private var step1Done = false
    private var step2Done = false
    private var step3Done = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_verification)
        // Restores the camera file path so a photo result delivered after the activity was
        // recreated can still find its file.
        savedInstanceState?.getString("mCurrentPhotoPath")?.let { mCurrentPhotoPath = it }
        setupToolbar()
        title = "Verify Account"

        // Asks for camera and storage access up front; the return value is ignored here, and the
        // camera and submit buttons check again.
        requestPermissions()

        //Default Selected Button
        applyStep1Styles()


        //Define Region
        llStep1.setOnClickListener {
            applyStep1Styles()
        }

        //Upload
        llStep2.setOnClickListener{
            applyStep2Styles()
        }

        llStep3.setOnClickListener {
            applyStep3Styles()
        }

        btnAttachedFile.setOnClickListener {
            showOverlayNow()
        }

        ImCamera.setOnClickListener {

            if (requestPermissions()) {
                openCamera()
            }
        }
        btnContinueStep1.setOnClickListener {
            var chipGroup = edtHashTag.chipGroup
            // Fewer than three chips blocks the step, e.g. two chips shows the snackbar and stays
            // on step 1.
            if (chipGroup.childCount < 3) {
                showIndefiniteSnackbar("Please Enter Three HashTag")
            } else {
                step1Done = true
                applyStep2Styles()
                AppUtils.hideKeyboard(this)
            }
        }
        btnContinueStep2.setOnClickListener {
            if(step2Done) {
                applyStep3Styles()
            } else {
                showIndefiniteSnackbar("Please Complete Step 2.")
            }

        }
        // Only the chips are removed here; step1Done is corrected later when updateStep1Done runs
        // on the next move to step 2 or 3.
        btnCancelStep1.setOnClickListener {
            var chipGroup = edtHashTag.chipGroup

            chipGroup.removeAllViews()
        }
        // Resets step 2 so Continue and Submit reject it until a new document is picked.
        btnCancelStep2.setOnClickListener {
            idProofUri = null
            step2Done = false
            tvStep2FileName.text = "No File Attached"
            ivAttachedFile.visibility = View.INVISIBLE
        }
        btnSumitStep3.setOnClickListener {
            // Only steps 1 and 2 are checked by flag; the photo of step 3 is checked through
            // photoBitmap inside getDecorRoot.
            if(step1Done == false && step2Done == false) {
                showIndefiniteSnackbar("Please Complete Step 1 and Step 2.")
            } else if(step1Done == false) {
                showIndefiniteSnackbar("Please Complete Step 1.")
            } else if(step2Done == false) {
                showIndefiniteSnackbar("Please Complete Step 2.")
            } else if (requestPermissions()) {
                getDecorRoot()
            }
        }
    }

    private fun getDecorRoot() {
        if (idProofUri == null) {
            showIndefiniteSnackbar("Please upload ID proof.")
            return
        }

        if (photoBitmap == null) {
            showIndefiniteSnackbar("Please upload your photo with ID proof.")
            return
        }
        // Joins the chip texts with a comma after each one, e.g. chips a, b, c give "a,b,c,"
        // including the trailing comma.
        val sbTags = StringBuilder()
        val chipGroup = edtHashTag.chipGroup
        for(i in 0..(chipGroup.childCount-1)) {
            val view = chipGroup.getChildAt(i)
            sbTags.append((view as Chip).text).append(',')
        }
        // The photo is rewritten into the same cache file on every submit; FileOutputStream
        // truncates it, so a leftover file from an earlier attempt is overwritten.
        val file = File(cacheDir, "userPicBitmap");

        file.createNewFile()
        //write the bytes in file
        val bitmap = photoBitmap
        var bos = ByteArrayOutputStream()
        // JPEG quality 30 shrinks the upload; the bytes go through memory before being written to
        // the file.
        bitmap?.compress(Bitmap.CompressFormat.JPEG, 30, bos);
        var bitmapdata = bos.toByteArray()
        val fos = FileOutputStream(file)
        fos.write(bitmapdata)
        fos.flush()
        fos.close()

        val textplainBody = RequestBody.create(MediaType.parse("text/plain"), sbTags.toString())
        val path = idProofUri!!
        // Resolves the picked content URI to a filesystem path; a null result means the document
        // cannot be sent as a File and submission stops.
        val filePath: String? = ImageProcessor.getFilePath(this, path)
        if (filePath == null) {
            showIndefiniteSnackbar("Uploaded file in Step 2 is not supported")
            return
        }
        val requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), File(filePath))
        // The part names file1, file2 and file3 and their filenames form the request shape that
        // requestVerification sends. Renaming any of them changes what the server receives.
        val fileToUpload = MultipartBody.Part.createFormData("file1", "UploadDocImage", requestBody)
        val fileToUpload1 = MultipartBody.Part.createFormData(
                "file2", "UserPic",
                RequestBody.create(MediaType.parse("multipart/form-data"), file))
        // file3 reuses the same request body as file1, so the ID document is sent twice under
        // different part names.
        val fileToUpload2: MultipartBody.Part = MultipartBody.Part.createFormData("file3", "blank", requestBody)

        val apiService = ApiUtils.getAccountService()
        // The progress indicator appears on subscribe and is hidden on both success and error; the
        // call runs on the IO scheduler and results are observed on the main thread.
        val call = apiService.requestVerification(textplainBody, fileToUpload, fileToUpload1, fileToUpload2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
        // processInfoResponse is passed as the onlySuccess handler, and the subscription is handed
        // to addDisposable.
        addDisposable(subscribeWithResponse(call, onlySuccess = this::processInfoResponse))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::mCurrentPhotoPath.isInitialized) {
            outState.putString("mCurrentPhotoPath", mCurrentPhotoPath)
        }
    }

    private fun processInfoResponse(baseResponse: BaseResponse<InfoResponse?>) {
        // Codes 200 and -1 both count as success; any other code shows errMsg and keeps the form
        // open for another attempt.
        if (baseResponse.errCode != 200 && baseResponse.errCode != -1) {
            showIndefiniteSnackbar(baseResponse.errMsg)
        } else {
            // On success the server message is shown and the activity finishes, discarding the
            // form state.
            showToastOnUiThread(baseResponse.data?.message, 1)
            finish()
        }
    }

    private fun showOverlayNow() {
        // Opens a picker for openable images or PDFs; EXTRA_MIME_TYPES carries the two accepted
        // kinds, and the result arrives under request code 3000.
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("application/pdf", "image/*"))
        intent.type = "image/*,application/pdf"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(Intent.createChooser(intent, "Select Document"), 3000)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picker or camera results are ignored, leaving the previous attachment and
        // flags unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 3000) {
                if (data != null) {
                    val content_describer = data.data
                    if (content_describer != null) {
                        idProofUri = content_describer
                        val textView = tvStep2FileName
                        try {
                            // The displayed name comes from ImageProcessor.getFile; any exception
                            // falls back to a generic label without rejecting the attachment.
                            val file = ImageProcessor.getFile(this, content_describer)
                            textView.text = file?.name
                        } catch (e: Exception) {
                            textView.text = "File Attached"
                        }
                        val type = contentResolver.getType(content_describer)
                        // The extension is derived from the MIME type, e.g. application/pdf maps
                        // to pdf, which selects the PDF icon instead of a Glide thumbnail.
                        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
                        val isPDF = ext == "pdf" || ext == "application/pdf"
                        if (isPDF) {
                            ivAttachedFile.setImageResource(R.drawable.ic_pdf)
                            ivAttachedFile.layoutParams.height = 100
                            ivAttachedFile.layoutParams.width = 100
                        } else {
                            Glide.with(this).load(content_describer).apply(RequestOptions().centerCrop()).into(ivAttachedFile)
                        }
                        // The step counts as done even when the file name could not be read.
                        step2Done = true
                    }
                }
            } else if(requestCode == 7000){
                // Decodes the full-size image that the camera wrote to mCurrentPhotoPath through
                // the FileProvider URI given in openCamera.
                val file = File(mCurrentPhotoPath)
                val bitmap = MediaStore.Images.Media.getBitmap(this.contentResolver, Uri.fromFile(file))
                photoBitmap = bitmap
                val view = ivClickImg
                Glide.with(this).load(bitmap).into(view)
                val textView = tvStep3FileName
                textView.text = "File Attached"
                step3Done = true
            }
        }
    }

    /**
     * createTempFile adds a unique part between the timestamp prefix and .jpg; if the app's
     * external pictures directory is unavailable, storageDir is null and Java uses its default
     * temp directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile("JPEG_${timeStamp}_", ".jpg", storageDir).apply {
            mCurrentPhotoPath = absolutePath
        }
    }

    /**
     * Does nothing when no camera app resolves the intent or the file cannot be created; otherwise
     * the camera writes to the file and replies with request code 7000.
     */
    private fun openCamera() {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(packageManager)?.also {
                // Create the File where the photo should go
                val photoFile: File? = try {
                    createImageFile()
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    null
                }
                // Continue only if the File was successfully created
                photoFile?.also {
                    // The authority string must match a FileProvider declared for this package, or
                    // getUriForFile throws.
                    val photoURI: Uri = FileProvider.getUriForFile(
                            this,
                            "com.selvotec.android.fileprovider",
                            it
                    )
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                    startActivityForResult(takePictureIntent, 7000)
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Code 234 is the one used by requestPermissions.
            234 -> {
                var allgranted = 0
                for (i in grantResults.indices) {
                    if (grantResults.isNotEmpty() && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        allgranted += 1
                    }
                }
                // Counts grants against results, e.g. two results with one grant gives 1 != 2 and
                // shows a Grant action that asks again; an empty result array (dialog dismissed)
                // gives 0 == 0 and shows nothing.
                if (allgranted != grantResults.size) {
                    showSnackbarWithActionDuration("Storage and Camera permission needed", "Grant", 0, View.OnClickListener { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) requestPermissions() })
                }
            }
        }
    }

    /**
     * Returns true only when both camera and read-storage are already granted; otherwise it
     * requests just the missing ones and returns false at once, before the user answers.
     */
    private fun requestPermissions(): Boolean {
        val readStorage = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val permissions: MutableList<String> = ArrayList()
        if (camera != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (readStorage != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (permissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), 234)
            return false
        }
        return true
    }

    /**
     * The active tab is shown in white on the primary colour; other tabs are greyed only if their
     * step is not done, so finished steps keep the colouring they already had.
     */
    private fun applyStep1Styles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        } else {
        }

        tvDefine.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvDefine.background = ContextCompat.getDrawable(this, R.color.colorPrimary)

        if (!step2Done) {

            tvUpload.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGrayText))
            tvUpload.background = ContextCompat.getDrawable(this, R.color.chipbackground)
        }

        if (!step3Done) {
            tvClick.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGrayText))
            tvClick.background = ContextCompat.getDrawable(this, R.color.chipbackground)
        }

        clStep1View.visibility = View.VISIBLE
        clStep3View.visibility = View.GONE
        clStep2View.visibility = View.GONE
    }
    private fun applyStep2Styles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        } else {
        }

        // Leaving step 1 recomputes its flag from the chips, so tapping the tab directly can also
        // mark step 1 done.
        AppUtils.hideKeyboard(this)
        updateStep1Done()

        if (!step1Done) {
            tvDefine.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGrayText))
            tvDefine.background = ContextCompat.getDrawable(this, R.color.chipbackground)
        }

        if (!step3Done) {
            tvClick.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGrayText))
            tvClick.background = ContextCompat.getDrawable(this, R.color.chipbackground)
        }

        tvUpload.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvUpload.background = ContextCompat.getDrawable(this, R.color.colorPrimary)

        clStep2View.visibility = View.VISIBLE
        clStep1View.visibility = View.GONE
        clStep3View.visibility = View.GONE
    }
    private fun applyStep3Styles() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
        } else {
        }

        AppUtils.hideKeyboard(this)
        updateStep1Done()

        if (!step2Done) {
            tvUpload.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGrayText))
            tvUpload.background = ContextCompat.getDrawable(this, R.color.chipbackground)
        }

        if (!step1Done) {
            tvDefine.setTextColor(ContextCompat.getColor(this, R.color.colorDarkGrayText))
            tvDefine.background = ContextCompat.getDrawable(this, R.color.chipbackground)
        }

        tvClick.setTextColor(ContextCompat.getColor(this, R.color.white))
        tvClick.background = ContextCompat.getDrawable(this, R.color.colorPrimary)

        clStep3View.visibility = View.VISIBLE
        clStep1View.visibility = View.GONE
        clStep2View.visibility = View.GONE
    }

    private fun updateStep1Done() {
        // Three or more chips count as done, e.g. four chips gives true and two gives false.
        step1Done = edtHashTag.chipGroup.childCount >= 3
    }
    @Keep
    data class Option(val id: Int, var name:String) {
        override fun toString(): String {
            return name
        }
    }
}
