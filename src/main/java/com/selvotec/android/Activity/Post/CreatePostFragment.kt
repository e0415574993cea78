/*
 * Lets the user compose a new post or edit an existing one, then sends it as one multipart
 * request. onCreate reads the intent extras. For a new post it asks the server whether this post
 * type is under a limit or needs a fee, and shows the image URI stored under "finalImage". For an
 * edit it fills the form from the extras instead. Tapping the create menu item checks the
 * keywords, then a LoadingDialog fetches the location, and its callback onLocationReceived starts
 * uploadPost with those coordinates. confirmState is shared between the fee dialog and the upload,
 * and the menu swaps in a loading item while a request runs.
 */
package com.selvotec.android.Activity.Post

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import com.bumptech.glide.Glide
import com.google.android.material.chip.Chip
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.getEncryptedString
import com.selvotec.android.Constants.getIntWithDefault
import com.selvotec.android.Constants.hideKeyboard
import com.selvotec.android.Constants.setEncryptedString
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.ChipActionListener
import com.selvotec.android.utils.ChipView
import com.selvotec.android.utils.ExpandableLayout.ExpandableListener
import com.selvotec.android.utils.FileUtils
import com.selvotec.android.utils.ImageProcesing.ImageProcessor
import com.selvotec.android.utils.LoadingDialog
import com.selvotec.android.utils.LocationCallback
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.getMimeType
import com.selvotec.android.utils.subscribeWithResponse

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_create_post_fragment.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

class CreatePostFragment : BaseActivity(), LocationCallback, ChipActionListener
{

    // Set only from the "editPostId" extra on the edit path; a new post sends it as an empty
    // string.
    private var editPostId: String? = null
    private var otherUserId: String? = null
    private var menu: Menu? = null
    private var latitude: String?=null
    private var longitude: String?=null
    // When true, the post-type check is skipped, the form is filled from extras, and uploadPost
    // attaches no image part.
    private var isEdit=false
    // Comes from the "is_tradable" extra, defaulting to 1. The trading switch listener animates
    // the ask section only when this is not 1; otherwise it expands or collapses instantly.
    private var tradable=0
    private var mimeType: String? = null
    // Assigned only in loadPostData, so it is set only on the edit path; reading it before that
    // throws UninitializedPropertyAccessException.
    private lateinit var hashtag:String
    // Holds the local image URI from "finalImage" for a new post, or the remote "imageUrl" extra
    // when editing. showImagePreview tells the two apart by an "http" prefix.
    private var finalUri: Uri? = null
    private var postDescription:String?=null
    private var askPrice:String?=null
    private var imageUrl:String?=null
    private var scopeSetting:String?=null
    // Comment permission code: 1 means everyone, 2 means no one, 3 means verified users.
    // bindPostData and uploadPost use the same mapping.
    private var commentCount: Int?= 1
    // Taken from the "type" extra. It is sent as-is and compared with PostType values and the
    // literals "3" and "4".
    private var postType = ""
    // Set to 1 once the fee dialog is confirmed; sent along with the post
    private var confirmState: Int = 0

    // LoadingDialog reports back here after fetchLocation, because onOptionsItemSelected
    // registered this activity as its callback. This is the only place that starts uploadPost. The
    // enabled flag is not read.
    override fun onLocationReceived(enabled:Boolean, lat:String, lon:String)
    {
        latitude=lat
        longitude=lon
        uploadPost(finalUri)
    }

    // Shows a toast only when the removed chip's view is the hobby clear button.
    override fun onChipRemoved(v: ChipView, label: String) {
        if (v?.id == R.id.img_clear_hobby){
            Toast.makeText(this, "$label was deleted", Toast.LENGTH_SHORT).show()
        }
    }

    // The views are set up before the extras are read, so the listeners already exist when
    // loadPostData changes the switches. The server validation runs only for new posts.
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_post_fragment)
        setupViews()

        isEdit = intent.getBooleanExtra("isEdit", false)
        postType = intent.getStringExtra("type") ?: ""
        mimeType = intent.getStringExtra("MimeType")
        if (!isEdit) {
            validatePost(postType)
        }
        if (intent != null && isEdit) {
            loadPostData()
        } else {
            // For a new post, the image URI string is read from encrypted storage under
            // "finalImage" and loaded into the preview.
            this.finalUri=Uri.parse(getEncryptedString("finalImage"))
            Glide.with(this).load(finalUri.toString()).into(img_post)
            // The switch starts checked only when the stored preference equals 1; a missing
            // preference gives 0, which leaves it unchecked.
            switchcomment.isChecked=getIntWithDefault(this,"preference_enable_commenting", 0)==1
        }
        rgAllowComment.check(R.id.rdAll)
    }

    private fun setupViews() {
        setupToolbar()
        supportActionBar!!.title = ""
        toolbar.setNavigationOnClickListener {
            hideKeyboard(this)
            onBackPressed()
        }
        // Pre-fills the ask price with the saved auto ask price. This runs before loadPostData, so
        // an edit then overwrites it with the post's own price.
        price_id.setText(getEncryptedString("preference_auto_ask_price"))

        // Every change to the price field recomputes the converted label, with null text treated
        // as empty. The subscription goes through addDisposable.
        addDisposable(SearchObservables.observeEditText(price_id).subscribe {
            lbl_conversion.text = PriceConversion.convert(this, it ?: "")
        })
        img_post.setOnClickListener {
            showImagePreview()
        }
        // The label names the action the next toggle would take, not the current state.
        switchcomment.setOnCheckedChangeListener { buttonView, isChecked ->
            switchcomment.text= if (isChecked)"Turn off commenting" else "Turn on commenting"
        }
        setupListeners()
    }

    private fun setupListeners() {
        expandSetAsk.setInRecyclerView(false)
        expandSetAsk.setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())

        // Both callback arguments are ignored; the listener reads switchTrading.isChecked
        // directly.
        switchTrading.setOnCheckedChangeListener { _, _ ->
            if (tradable != 1) {
                if (switchTrading.isChecked)
                    expandSetAsk.expandSmooth()
                else
                    expandSetAsk.collapseSmooth()
            } else {
                if (switchTrading.isChecked)
                    expandSetAsk.expand()
                else
                    expandSetAsk.collapse()
            }
        }

        expandComments.setInRecyclerView(false)
        expandComments.setInterpolator(androidx.interpolator.view.animation.FastOutSlowInInterpolator())

        // Tapping the label toggles the comment section. The listener below only swaps the arrow
        // drawable when an expand or collapse starts; the other callbacks do nothing.
        lblComment.setOnClickListener {
            expandComments.toggle()
        }

        expandComments.setListener(object : ExpandableListener {
            override fun onExpandStart() {
                lblComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_setting_dropdown_up, 0)
            }

            override fun onCollapseStart() {
                lblComment.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_setting_dropdown, 0)
            }

            override fun onExpanded() {

            }

            override fun onCollapsed() {

            }

            override fun onExpandCancel() {

            }

            override fun onCollapseCancel() {

            }
        })
    }

    // Locks the keyword input so no new hashtags can be typed while editing; existing chips are
    // still added by bindPostData. The price field stays editable. All post fields are read from
    // extras, and the post-limit card is hidden because no limit check runs for edits.
    private fun loadPostData()
    {

        edt_user_hobbies.autoCompleteTextView.isFocusable=false
        edt_user_hobbies.autoCompleteTextView.isFocusableInTouchMode=false
        edt_user_hobbies.autoCompleteTextView.isClickable=false
        edt_user_hobbies.autoCompleteTextView.isEnabled=false
        price_id.isFocusable=true
        price_id.isFocusableInTouchMode=true
        price_id.isClickable=true
        price_id.isCursorVisible=true
        if (intent != null)
        {
            editPostId = intent!!.getStringExtra("editPostId")
            imageUrl=intent!!.getStringExtra("imageUrl")
            postDescription=intent!!.getStringExtra("postDataDescription")
            askPrice=intent!!.getStringExtra("postDataAskPrice")
            scopeSetting=intent!!.getStringExtra("postDataScopeSetting")
            commentCount=intent!!.getIntExtra("postDataCommentCount",1)
            hashtag=intent!!.getStringExtra("posthashtag") ?: ""
            finalUri=Uri.parse(intent!!.getStringExtra("imageUrl"))
            otherUserId = intent!!.getStringExtra("other_user_id")
            tradable=intent!!.getIntExtra("is_tradable",1)
            // A non-tradable post collapses the ask section and unchecks the switch. That uncheck
            // also fires the switch listener.
            if (tradable==1){
                expandSetAsk.expand()
            }else{
                expandSetAsk.collapse()
                switchTrading.isChecked=false
            }
            bindPostData()
            card_post_limit.visibility = View.INVISIBLE
        }
    }

    // Fills the form from the extras read in loadPostData. Hashtags arrive comma-separated, the
    // same format uploadPost builds, and blank entries are dropped. For example, "art,,music,"
    // becomes the chips art and music.
    private fun bindPostData()
    {
        captiontxt.setText(postDescription)
        Glide.with(this).load(finalUri.toString()).into(img_post)
        price_id.setText(askPrice)
        val hashTags = hashtag

        if (hashTags.isNotEmpty()){

            val strAsList: List<String> = hashTags.split(",").filter { !it.trim().isEmpty() }
            edt_user_hobbies.addChips(ArrayList(strAsList) ,false)
        }

        // Any code other than 1, 2 or 3, including null, falls back to everyone.
        val rdId = when (commentCount) {
            1 -> R.id.rdAll
            2 -> R.id.rdNoOne
            3 -> R.id.rdVerified
            else -> R.id.rdAll
        }
        rgAllowComment.check(rdId)

    }

    // Opens a full-screen, untitled dialog with a transparent background showing the post image. A
    // URI starting with "http" is loaded through Glide; anything else is passed to setImageURI.
    fun showImagePreview(){
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val img = ImageView(this)
        img.scaleType = ImageView.ScaleType.FIT_CENTER
        if (finalUri.toString().startsWith("http"))
            Glide.with(this).load(finalUri).into(img)
        else
            img.setImageURI(finalUri)
        dialog.addContentView(img,
                WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT))

        val windowLp = dialog.window?.attributes

        if (windowLp != null)
            windowLp.gravity = Gravity.CENTER

        if (windowLp != null)
            // Assigning flags replaces every existing window flag with FLAG_DIM_BEHIND alone.
            windowLp.flags = (WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        if (windowLp != null)
            dialog.window?.attributes = windowLp

        dialog.window!!.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        dialog.show()

    }

    // The error is cleared first so an earlier message disappears once the input is fixed. The
    // input counts as valid if there is either typed text or at least one chip.
    private fun validateHobbies(): Boolean {
        input_hobby.error = null

        var valid = true

        if (edt_user_hobbies.autoCompleteTextView.length() == 0 && edt_user_hobbies.chipGroup.childCount==0) {
            input_hobby.error = getString(R.string.minimumkeyword)
            valid = false
        }

        return valid
    }

    // The menu is kept so showLoadingMenu and hideLoadingMenu can find its items. It starts with
    // the create item visible and the loading item hidden.
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_create_post, menu)
        this.menu = menu
        hideLoadingMenu()
        return super.onCreateOptionsMenu(menu)
    }


    // Only the create item with valid keywords starts anything, and it just fetches the location.
    // The upload itself continues later in onLocationReceived. Each tap builds a new
    // LoadingDialog.
    override fun onOptionsItemSelected(item:MenuItem?):Boolean
    {
        if (item?.itemId==R.id.item_create_post && validateHobbies())
        {
            val loadingDialog = LoadingDialog(this, false, false)
            loadingDialog.setLocationCallback(this)
            loadingDialog.fetchLocation()
        }
        return super.onOptionsItemSelected(item)

    }

    // If the content resolver returns no cursor, as it can for plain file URIs, the URI's own path
    // is used. Otherwise the "_data" column of the first row is read.
    private fun getFilePathFromUri(uri: String): String {

        val mediaUri = Uri.parse(uri)
        val cursor = contentResolver.query(mediaUri, null, null, null, null)
        return if (cursor == null) {
            mediaUri.path
        } else {
            cursor.moveToFirst()
            val index = cursor.getColumnIndex("_data")
            cursor.getString(index)
        }
    }

    // Asks the server whether a post of this type is allowed. On code 200 with method_type
    // "limit", it shows how many posts this one will make against the limit. For example, value 2
    // and post_limit 5 display "3 of 5". Other method types on 200 change nothing.
    @SuppressLint("SetTextI18n")
    private fun validatePost(postType: String) {
        addDisposable(ApiUtils.getApiService().getPostValidation(postType)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showProgress()
                }.doOnSuccess {
                    hideProgress2()
                }.doOnError {
                    hideProgress2()
                }
                .subscribeWithResponse(
                        {
                            if (it.errCode == 200) {
                                val methodType = it.data?.data?.method_type
                                if (methodType == "limit") {
                                    card_post_charge.visibility = View.GONE
                                    if (!isEdit) {
                                        card_post_limit.visibility = View.VISIBLE
                                    }
                                    txtLimit.text = it.data?.data?.value?.plus(1).toString() + " of " + it.data?.data?.post_limit.toString()
                                }
                            } else if (it.errCode == 411) {
                                // For a 411 response, data is the error body's data, and its method_type
                                // chooses between the fee dialog and the limit-reached message.
                                val `object` = it.data
                                // For a fee, the charge card is shown and the value is turned into
                                // an Int through its string form. Both the message and the value
                                // must be present, or the !! operators throw.
                                if (`object`?.data?.method_type == "charge") {
                                    card_post_charge.visibility = View.VISIBLE
                                    if (!isEdit) {
                                        card_post_limit.visibility = View.GONE
                                    }
                                    val message: String? = `object`?.message
                                    val valueObj: String? = `object`?.data?.value?.toString()
                                    var value: Int? = valueObj?.toInt()
                                    showFeeMessage(message!!, value!!)
                                } else {
                                    card_post_charge.visibility = View.GONE
                                    if (!isEdit) {
                                        card_post_limit.visibility = View.VISIBLE
                                    }
                                    val message: String? = `object`?.message
                                    txtLimit.text = "Post limit over"
                                    showMessage(message!!)
                                }


                            }
                        }
                ))
    }

    override fun getFileStreamPath(name: String?): File {
        Toast.makeText(this, hashtag, Toast.LENGTH_SHORT).show()
        return super.getFileStreamPath(name)
    }

    // The image is attached only for a new post with a non-null URI, so an edit sends only the
    // text fields. User identity fields come from encrypted storage.
    private fun uploadPost(finalUri: Uri?)
    {
        var imagePart: MultipartBody.Part? = null
        if (finalUri != null && !isEdit)
        {
            val stringUri : String= finalUri.toString()
            val filePath : String = getFilePathFromUri(stringUri)

            val imageBody: RequestBody
            // GIF and video files are sent as the original file. Any other type goes through
            // FileUtils.resize first.
            if (mimeType == "GIF" || postType == PostType.VIDEO.value)
            {
                // The media type comes from the content resolver; an unknown type falls back to an
                // empty string before parsing.
                imageBody = RequestBody.create(MediaType.parse(getMimeType(finalUri, contentResolver) ?: ""), File(filePath))
            }
            else
            {
                imageBody = RequestBody.create(MediaType.parse(getMimeType(finalUri, contentResolver) ?: ""), FileUtils.resize(filePath))
            }
            // Both the form field name and the file name are "imageupload".
            imagePart = MultipartBody.Part.createFormData("imageupload", "imageupload", imageBody)
        }



        val email = getEncryptedString("email")
        val userID= getEncryptedString("user_id")
        val gender = getEncryptedString("gender")
        val handle = getEncryptedString("handle")
        // Turns the selected radio button into the comment code described for commentCount; no
        // selection counts as everyone.
        val commentCount= when(rgAllowComment.checkedRadioButtonId) {
            R.id.rdAll-> 1
            R.id.rdNoOne-> 2
            R.id.rdVerified->3
            else -> 1
        }

        val commaSeparated = StringBuilder()
        // Appends a space to the typed text when there are no chips yet. The loop below reads only
        // chips, never the raw typed text.
        if (edt_user_hobbies.chipGroup.childCount == 0 && edt_user_hobbies.autoCompleteTextView.length() > 0){
            edt_user_hobbies.autoCompleteTextView.append(" ")
        }
        // Each chip's text is followed by a comma, so the chips art and music become "art,music,".
        for (i in 0 until edt_user_hobbies.chipGroup.childCount)
        {
            commaSeparated.append((edt_user_hobbies.chipGroup.getChildAt(i) as Chip).text)
            commaSeparated.append(',')
        }

        // The parts are positional and must stay in the order of createPost's parameters. Trimming
        // with it <= ' ' strips spaces and control characters from both ends. confirmState is 0
        // unless the fee dialog was confirmed, and trading is sent as "1" or "0".
        addDisposable(ApiUtils.getApiService()
                .createPost(

                        RequestBody.create(MediaType.parse("text/plain"), userID),
                        RequestBody.create(MediaType.parse("text/plain"), email),
                        RequestBody.create(MediaType.parse("text/plain"), editPostId ?: ""),
                        RequestBody.create(MediaType.parse("text/plain"), gender),
                        RequestBody.create(MediaType.parse("text/plain"), handle),
                        RequestBody.create(MediaType.parse("text/plain"), postType),
                        RequestBody.create(MediaType.parse("text/plain"), commaSeparated.toString()),
                        RequestBody.create(MediaType.parse("text/plain"), captiontxt.text.toString().trim { it <= ' ' }),
                        RequestBody.create(MediaType.parse("text/plain"), price_id.text.toString().trim { it <= ' ' }),
                        RequestBody.create(MediaType.parse("text/plain"), commentCount.toString()),
                        RequestBody.create(MediaType.parse("text/plain"), latitude ?: ""),
                        RequestBody.create(MediaType.parse("text/plain"), longitude ?: ""),
                        RequestBody.create(MediaType.parse("text/plain"), confirmState.toString()),
                        RequestBody.create(MediaType.parse("text/plain"), if(switchTrading.isChecked)"1" else "0") ,
                        imagePart
                )
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showLoadingMenu()
                }.doOnSuccess {
                    hideLoadingMenu()
                }.doOnError {
                    hideLoadingMenu()
                }
                .subscribeWithResponse(
                        {
                            // On success, type "3" clears the image through ImageProcessor and
                            // type "4" empties the stored "finalImage". Then
                            // BottomNavigationActivity starts as a fresh task, and finishAffinity
                            // closes this stack.
                            if (it.errCode == 200) {
                                showToastOnUiThread("Post created successfully", Toast.LENGTH_SHORT)
                                if (postType == "3") {
                                    ImageProcessor.clearImage(finalUri!!)
                                } else if (postType == "4") {
                                    setEncryptedString("finalImage", "")
                                }
                                val intent = Intent(this, BottomNavigationActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finishAffinity()
                            } else if (it.errCode == 411) {
                                // An upload that returns 411 opens the fee dialog with fee 0.
                                // Confirming sets confirmState to 1 without changing any label,
                                // and declining keeps the screen open. The user must tap create
                                // again to resend with the confirmation.
                                showFeeMessage(it.errMsg, 0)
                            } else {
                                showToastOnUiThread(it.errMsg, Toast.LENGTH_SHORT)
                            }
                        }
                ))

    }


    // The dialog cannot be dismissed by tapping outside it; the user must choose. Confirm always
    // sets confirmState, which the next upload sends. Decline closes the screen only for a
    // positive fee; with zero or a negative fee the user stays on the form.
    private fun showFeeMessage(message: String, fee: Int) {
        val dialog = CommonDialogFragment.newInstance("Confirm", "Decline", description = message)
        dialog.isCancelable = false
        dialog.setPositiveCallback {
            dialog.dismiss()
            confirmState = 1
            // A positive fee shows the fee, a negative fee shows the limit-reached text, and zero
            // changes no label.
            if (fee != 0) {
                if (fee > 0)
                    txtFee.text = "$fee ITD"
                else
                    txtLimit.text = "Post limit over"
            }
        }
        dialog.setNegativeCallback {
            dialog.dismiss()
            if (fee > 0) {
                finish()
            }
        }
        dialog.show(supportFragmentManager, "PostDialog")
    }

    // Shows a dialog that cannot be cancelled, whose only button closes the screen.
    private fun showMessage(message: String) {
        val dialog = CommonDialogFragment.newInstance("OK", description = message)
        dialog.isCancelable = false
        dialog.setPositiveCallback {
            dialog.dismiss()
            finish()
        }
        dialog.show(supportFragmentManager, "PostDialog")
    }

    // Restores the create item. The safe calls do nothing before onCreateOptionsMenu has stored
    // the menu.
    private fun hideLoadingMenu()
    {
        menu?.findItem(R.id.menu_create_post_loading)?.isVisible = false
        menu?.findItem(R.id.item_create_post)?.isVisible = true

    }

    // Hides the create item during the upload so it cannot be tapped again, and gives the loading
    // item a progress-bar action view.
    private fun showLoadingMenu()
    {
        menu?.findItem(R.id.menu_create_post_loading)?.isVisible = true
        menu?.findItem(R.id.item_create_post)?.isVisible = false
        val menuItem = menu?.findItem(R.id.menu_create_post_loading)
        menuItem?.setActionView(R.layout.action_bar_indeterminate_progress)
    }


    // Back, including the toolbar's navigation button, first shows a snackbar. Only its Discard
    // action actually leaves the screen.
    override fun onBackPressed() {
        showSnackbarWithAction("Are you sure you want to Discard?", "Discard", View.OnClickListener {
            invokeSuperBackPressed()
        })
    }

    private fun invokeSuperBackPressed()
    {
        super.onBackPressed()
    }

    // GALLERY and GIF share the value "4", so a value alone cannot tell them apart. uploadPost
    // detects GIFs through the "MimeType" extra instead.
    enum class PostType(val value: String) {
        CAMERA("1"),
        VIDEO("2"),
        GALLERY("4"),
        TEXT("3"),
        GIF("4")
    }

}
