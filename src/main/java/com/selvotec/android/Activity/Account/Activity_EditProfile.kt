/*
 * Lets the user view and edit their account profile. On create it fetches the current details from
 * the API and fills the form. Focus and click handlers then open a date picker, gender and photo
 * dialogs, and a country/state/city picker activity. Picker and camera results arrive in
 * onActivityResult, which stores location ids, photoUri and resized image bytes in fields that
 * uploadProfile later reads. Saving runs validateInputs and then uploadProfile, which sends one
 * multipart request and closes with RESULT_OK when errCode is 200. Location ids form a hierarchy:
 * the state picker gets countryId, the city picker gets stateId, and picking a higher level resets
 * the lower ids to 0.
 */
package com.selvotec.android.Activity.Account

import android.Manifest.permission
import android.annotation.SuppressLint
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.chip.Chip
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.selvotec.android.Activity.General.Activity__camera
import com.selvotec.android.Activity.General.CountryStateCityActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.GetUserDetailsModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.ui.ToolbarView
import com.selvotec.android.utils.ChipActionListener
import com.selvotec.android.utils.ChipView
import com.selvotec.android.utils.ImageResizer
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.activity_edit_profile.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Implements several listener interfaces so the toolbar, the form views, the chip view and the
 * spinner callbacks can all route into this activity; several of these callbacks have empty
 * bodies.
 */
class Activity_EditProfile:BaseActivity(), View.OnClickListener,
    View.OnFocusChangeListener, AdapterView.OnItemSelectedListener, ToolbarView.BackListener, ToolbarView.NextListener, ToolbarView.CancelListener,
    ChipActionListener {

    /**
     * validateInputs copies the form into these fields, and uploadProfile reads firstname and
     * lastname from here rather than from the views, so validation must run before every upload.
     */
    private var firstname:String?=null
    private var userHandle:String?=null
    private var lastname:String?=null
    private var dateofBirth:String?=null
    private var country:String?=null
    /**
     * Location ids sent with the upload as decimal strings, where 0 means nothing chosen;
     * fillFields sets them from server strings and onActivityResult sets them from picker extras.
     */
    private var stateId:Int=0
    private var cityId:Int=0
    private var countryId:Int=0
    /**
     * Either the server image URL set by fillFields, or a local file URI after a camera result or
     * resolveFilePath; uploadProfile uses it only to choose the image part's MIME type.
     */
    private var photoUri: Uri?=null
    /**
     * Created in setupToolbar2; uploadProfile's progress callbacks dereference it with !!, so
     * setupToolbar2 must have run before any save.
     */
    private var appUtils: AppUtils?=null


    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult, so
     * each value must stay distinct.
     */
    companion object {
        private val COUNTRY_REQUEST = 111
        private val STATE_REQUEST = 222
        private val CITY_REQUEST = 333
        private val CAMERA_REQUEST = 999
    }

    /**
     * Toolbar save follows the same path as btnLogin in onClick: when offline nothing happens, and
     * when validation fails only field errors are shown.
     */
    override fun onNextClick() {
        if (AppUtils.isNetworkConnected(this)) {
            if (validateInputs()) {
                uploadProfile(photoUri)
            }
        }
    }

    override fun onBackClick() {
        onBackPressed()
    }

    override fun onTitleClick() {
    }

    /**
     * bt records name failures, while the handle check decides whether validated is ever set; the
     * result is true only when the handle passes and bt is still true. Every failing check calls
     * requestFocus, so focus ends on the last failing field; for example, an empty last name with
     * a valid handle returns false with focus on edtlname.
     */
    private fun validateInputs(): Boolean {
        var bt = true
        var validated = false

        userHandle = edthandle.text.toString().trim()
        dateofBirth = edtDateofBirth.text.toString().trim()
        country = spincountry.text.toString().trim()
        firstname = edtFname.text.toString().trim()
        lastname = edtlname.text.toString().trim()

        // Old errors are cleared first so that a field corrected since the last attempt loses its
        // message.
        ilFname!!.error = null
        illname!!.error = null
        handle!!.error = null
        input_dob!!.error = null
        input_gender!!.error = null
        input_country!!.error = null

        // The mandatory check comes before the length check, so an empty first name gets only the
        // mandatory error.
        if (TextUtils.isEmpty(firstname)) {
            ilFname!!.error = resources.getString(R.string.error_field_mandatory)
            edtFname?.requestFocus()
            bt = false
        } else if (!AppUtils.isValidNameLength(firstname!!)) {
            ilFname!!.error = resources.getString(R.string.error_lenghtfname)
            edtFname?.requestFocus()
            bt = false
        }

        if (TextUtils.isEmpty(lastname)){
            illname!!.error = resources.getString(R.string.error_field_mandatory)
            edtlname?.requestFocus()
            bt=false
        }else if (!AppUtils.isValidNameLength(lastname!!)){
            illname!!.error = resources.getString(R.string.error_lenghtfname)
            edtlname?.requestFocus()
            bt=false
        }

        when{
            TextUtils.isEmpty(userHandle) -> {
                handle!!.error = resources.getString(R.string.error_field_mandatory)
                edthandle?.requestFocus()
            }
            AppUtils.isInvalidPasswordLength(userHandle!!)-> {
                handle!!.error = resources.getString(R.string.err_msg_valid_handle)
                edthandle?.requestFocus()
            }
            else -> validated =bt
        }

        return validated
    }


    /**
     * The profile is fetched only when a network is available; offline, the form stays empty and
     * every location id stays 0.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        setupToolbar2()

        if(AppUtils.isNetworkConnected(this)){
            loadProfile()
        }
        // Gaining focus opens the same dialogs and pickers as a click does, since setupToolbar2
        // also registers click listeners on these fields.
        spinGender.setOnFocusChangeListener { view, hasfocused ->
            if (hasfocused) {
                showGenderDialog()
            }
        }

        spincountry.setOnFocusChangeListener { view, hasfocused ->
            if (hasfocused)
                launchCountryPicker()
        }

        // With the country text empty, only an error is set on input_country; any country text
        // launches the state picker with the current countryId.
        spinstate.setOnFocusChangeListener { view, hasfocused ->
            if (hasfocused) {
                if (spincountry.text.toString().isNullOrEmpty()) {
                    if (spincountry.text.toString().isNullOrEmpty()) {
                        input_country!!.error = resources.getString(R.string.err_country)
                    } else
                        launchStatePicker()
                } else
                    launchStatePicker()
            }
        }

        // With the state text empty, only an error is set on input_state; any state text launches
        // the city picker with the current stateId.
        spincity.setOnFocusChangeListener { view, hasfocused ->

            if (hasfocused) {
                if (spinstate.text.toString().isNullOrEmpty()) {
                    if (spinstate.text.toString().isNullOrEmpty()) {
                        input_state!!.error = resources.getString(R.string.err_state)
                    } else
                        launchCityPicker()
                } else
                    launchCityPicker()
            }
        }
        edtDateofBirth.setOnFocusChangeListener { view, hasfocused ->

            if (hasfocused)
                showDatePicker()
        }

        imagebutton.setOnClickListener {
            showPhotoDialog()
        }
    }

    /**
     * Besides setting up the toolbar, this makes the handle and email fields read-only, registers
     * this activity as click listener for the picker fields and btnLogin, and creates appUtils.
     */
    private fun setupToolbar2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Postpone the enter transition.
            postponeEnterTransition()
        }
        toolbar_editprofile.setTitle("Edit Profile")
        toolbar_editprofile.setNextText("SAVE")
        toolbar_editprofile.apply {
            setBackListener(this@Activity_EditProfile)
            setTitleListener(this@Activity_EditProfile)
            setOnClickNextListener(this@Activity_EditProfile)
        }
        // The handle cannot be edited here, yet validateInputs still checks it, so a stored handle
        // that fails the check blocks saving.
        edthandle.apply {
            isFocusable = false;
            isFocusableInTouchMode = false;
            setClickable(false);
            isCursorVisible = false;
        }
        edtemail.apply {
            isFocusable = false;
            isFocusableInTouchMode = false;
            setClickable(false);
            isCursorVisible = false;
        }
        edt_user_hobbies.LIMIT = false
        edt_user_hobbies.autoCompleteTextView.hint = "My Interests"
        edtDateofBirth.setOnClickListener(this)
        spinGender.setOnClickListener(this)
        spincountry.setOnClickListener(this)
        spinstate.setOnClickListener(this)
        spincity.setOnClickListener(this)
        btnLogin.setOnClickListener(this)
        appUtils = AppUtils(this)
    }

    fun hideSoftKeyboard(view: View) {
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 1)
    }

    /**
     * Dispatches by view id; the date and gender entries hide the soft keyboard before opening
     * their dialog.
     */
    override fun onClick(view: View) {

        when (view.id) {
            R.id.btnLogin -> {
                if (AppUtils.isNetworkConnected(this)) {
                    if (validateInputs())
                        uploadProfile(photoUri)
                }
            }

            R.id.edtDateofBirth -> {
                hideSoftKeyboard(edtDateofBirth)
                showDatePicker()
            }

            R.id.spinGender -> {
                hideSoftKeyboard(spinGender)
                showGenderDialog()
            }

            R.id.spincountry -> launchCountryPicker()

            // Same rule as the focus listener: a state can be picked only after country text is
            // present.
            R.id.spinstate -> {
                if (spincountry.text.toString().isNullOrEmpty()) {
                    if (spincountry.text.toString().isNullOrEmpty()) {
                        input_country!!.error = resources.getString(R.string.err_country)
                    } else
                        launchStatePicker()
                } else
                    launchStatePicker()
            }

            R.id.spincity -> {
                if (spinstate.text.toString().isNullOrEmpty()) {
                    if (spinstate.text.toString().isNullOrEmpty()) {
                        input_state!!.error = resources.getString(R.string.err_state)
                    } else
                        launchCityPicker()
                } else
                    launchCityPicker()
            }

            else -> {
            }
        }
    }

    /**
     * Passes stateId as the "state_id" extra; the picker's answer returns to onActivityResult
     * under CITY_REQUEST. After a country change stateId is 0 until a state is picked again.
     */
    private fun launchCityPicker() {
        startActivityForResult(CountryStateCityActivity.createIntent(this,
            CountryStateCityActivity.LocationType.CITY, Pair("state_id", stateId)), CITY_REQUEST)
    }

    private fun launchStatePicker() {
        startActivityForResult(CountryStateCityActivity.createIntent(this,
            CountryStateCityActivity.LocationType.STATE, Pair("country_id", countryId)), STATE_REQUEST)
    }

    /**
     * The country list needs no parent id, unlike the state and city pickers.
     */
    private fun launchCountryPicker() {
        startActivityForResult(CountryStateCityActivity.createIntent(this,
            CountryStateCityActivity.LocationType.COUNTRY), COUNTRY_REQUEST)
    }

    /**
     * The photo argument supplies only the MIME type; the image part is built from imageBytes, so
     * it is attached only after a camera result produced non-empty bytes, and otherwise null is
     * passed for profile_pic.
     */
    fun uploadProfile(photo:Uri?) {
        var profileImage : MultipartBody.Part ?= null
        if(imageBytes != null && imageBytes?.isNotEmpty() == true){
            profileImage = MultipartBody.Part.createFormData("profile_pic", "profile_pic",
                RequestBody.create(MediaType.parse(getMimeType(photo)), imageBytes!!))
        }
        // Email and user id come from encrypted preferences, not from the read-only edtemail view.
        val email = AppPreferences.getEncryptedString(this, "email")
        val userId = AppPreferences.getEncryptedString(this, "user_id")
        val hobby = StringBuilder()

        // With no chips but some typed text, a space is appended to the input; the typed text
        // itself is not added to hobby by this method.
        if(edt_user_hobbies.chipGroup.childCount==0)
        {
            if(edt_user_hobbies.autoCompleteTextView.length()>0)
                edt_user_hobbies.autoCompleteTextView.append(" ")
        }

        // Each chip is followed by a comma, so chips Chess and Music give "Chess,Music,";
        // fillFields splits on commas and drops blank pieces, so the trailing comma does not come
        // back as a chip.
        for (i in 0 until edt_user_hobbies.chipGroup.childCount){
            val chip = edt_user_hobbies.chipGroup.getChildAt(i) as Chip

            hobby.append(chip.text).append(',')
        }
        val mediaType = MediaType.parse("text/plain")
        val id: RequestBody = RequestBody.create(mediaType, userId)
        val mail: RequestBody = RequestBody.create(mediaType, email)
        val fname: RequestBody = RequestBody.create(mediaType, firstname)
        val lname: RequestBody = RequestBody.create(mediaType, lastname)
        val uDescription: RequestBody = RequestBody.create(mediaType, edtDescription.text.toString().trim())
        val hobbies: RequestBody = RequestBody.create(mediaType, hobby.toString())
        // Gender is sent lowercased, whatever case the radio button label has.
        val genderinfo: RequestBody = RequestBody.create(mediaType, spinGender.text.toString().trim().toLowerCase())
        val uhandle: RequestBody = RequestBody.create(mediaType, edthandle.text.toString())
        val mobile: RequestBody = RequestBody.create(mediaType, edtnumber.text.toString())
        val dob: RequestBody = RequestBody.create(mediaType, edtDateofBirth.text.toString().trim())
        // Unchosen locations are sent as "0".
        val country_id : RequestBody = RequestBody.create(mediaType, countryId.toString())
        val state_id : RequestBody = RequestBody.create(mediaType, stateId.toString())
        val city_id : RequestBody = RequestBody.create(mediaType, cityId.toString())
        val postalCode: RequestBody = RequestBody.create(mediaType, spinzip.text.toString())

        // Progress is shown on subscribe and hidden on success or error, with both callbacks on
        // the main thread.
        val request = ApiUtils.getApiService(this).updateUserDetails(id, mail, fname,
            lname, uDescription, hobbies, genderinfo, uhandle, mobile, dob, country_id, state_id, city_id, postalCode, profileImage).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer { appUtils!!.showProgress(false) })
            .doOnSuccess(Consumer { appUtils!!.hideProgress() })
            .doOnError(Consumer { appUtils!!.hideProgress() })
        addDisposable(subscribeWithResponse(request) {
            // Only errCode 200 counts as success: the returned profilePic is stored under
            // "profile_image", the result is set to RESULT_OK and the activity closes. Any other
            // code shows errMsg and keeps the form open for another try.
            if(it.errCode == 200){
                AppPreferences.setEncryptedString(this@Activity_EditProfile,
                        "profile_image", it.data?.profilePic)

                setResult(RESULT_OK)
                finish()
            }else{
                showToastOnUiThread(it.errMsg, Toast.LENGTH_SHORT)
            }
        }) }

    /**
     * Fetches the signed-in user's details and passes the data to fillFields on errCode 200; any
     * other code shows the server's errMsg.
     */
    private fun loadProfile() {
        val request = ApiUtils.getApiService(this).getUserDetails().subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer { showProgress() })
                .doOnSuccess(Consumer { hideProgress2() })
                .doOnError(Consumer { hideProgress2() })
        addDisposable(subscribeWithResponse(request) { dataBeanBaseResponse ->
            if (dataBeanBaseResponse.errCode == 200) {
                fillFields(dataBeanBaseResponse.data)
            } else {
                showToastOnUiThread(dataBeanBaseResponse.errMsg, 0)
            }
        })
    }

    /**
     * Assigned only in fillFields or from a camera result; reading it before either assignment
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var filePath : String
    /**
     * A null model leaves the form unchanged. Null or empty id strings become "0" before toInt, so
     * a missing cityId gives 0, while a non-numeric string would throw NumberFormatException.
     */
    private fun fillFields(model: GetUserDetailsModel.DataBean?) {
        if(model != null){
            edtFname.setText(model.firstName)
            edtlname.setText(model.lastName)
            edtDescription.setText(model.userDesc)
            edtnumber.setText(model.mobileNumber)
            spinGender.setText(model.gender)
            edtDateofBirth.setText(model.dob)
            spincountry.setText(model.countryName?:"")
            spincity.setText(model.cityName?:"")
            spinstate.setText(model.stateName?:"")
            spinzip.setText(model.postalCode?:"")
            edthandle.setText(model.accountHandle)
            edtemail.setText(model.email)
            // Blank pieces are dropped, so "Chess,,Music," becomes the two chips Chess and Music.
            if(model.hobbies.isNotEmpty()){
                edt_user_hobbies.addChips(model.hobbies.split(",").filter {  it.trim().isNotEmpty() }, true)
            }
            cityId = (if(model.cityId != null && model.cityId.isNotEmpty()) model.cityId else "0").toInt()
            countryId = (if(model.countryId != null && model.countryId.isNotEmpty()) model.countryId else "0").toInt()
            stateId = (if(model.stateId != null && model.stateId.isNotEmpty()) model.stateId else "0").toInt()
            filePath = model.profilePic
            // A path shorter than two characters is ignored, so photoUri keeps its previous value
            // and the placeholder stays.
            if(filePath.isNotEmpty() && filePath.length > 1){
                photoUri = Uri.parse(filePath)
                loadProfileImage(photoUri)
            }
        }
    }

    /**
     * Any pending load into imgProfile is cancelled first, so an older request cannot replace the
     * newer image; the new one is cropped to a circle and shows the default image until it loads.
     */
    private fun loadProfileImage(photoUri: Uri?) {
        Glide.with(this).clear(imgProfile)
        Glide.with(this)
                .load(photoUri)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.default_profile_image))
                .into(imgProfile)
    }

    /**
     * Every branch acts only on RESULT_OK, so a cancelled picker or camera leaves the fields and
     * ids as they were. A RESULT_OK with null data throws at the !! dereference.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Choosing a country clears state, city and postal code, since each of these belongs to
        // the level above it. stateId and cityId go back to 0 until the user picks
        // again.
        if(requestCode == COUNTRY_REQUEST){
            if(resultCode == RESULT_OK){
                countryId = data!!.getIntExtra("id", 0)
                stateId = 0
                cityId = 0
                spincountry.setText(data.getStringExtra("country"))
                spinstate.getText()?.clear()
                spincity.getText()?.clear()
                spinzip.getText()?.clear()
                input_country!!.error = null
            }
        }else if(requestCode == STATE_REQUEST){
            // Picking a state resets cityId and clears city and postal code. The shown name comes
            // from the "state_id" extra, while the numeric id comes from "id".
            if(resultCode == RESULT_OK){
                stateId = data!!.getIntExtra("id", 0)
                cityId = 0
                spinstate.setText(data.getStringExtra("state_id"))
                spincity.getText()?.clear()
                spinzip.getText()?.clear()
                input_state!!.error = null
            }
        }else if(requestCode == CITY_REQUEST){
            // A new city keeps the state but clears the postal code.
            if(resultCode == RESULT_OK){
                spincity.setText(data!!.getStringExtra("city"))
                cityId = data.getIntExtra("id", 0)
                spinzip.getText()?.clear()
            }
        }else if(requestCode == CAMERA_REQUEST){
            // The "imageprofile" extra is resolved to a file path. ImageResizer.resize produces
            // the bytes that uploadProfile will send, and photoUri switches to the local file so
            // the preview and the MIME type both follow the new photo.
            if (resultCode == RESULT_OK) {
                filePath = resolveFilePath(data!!.getStringExtra("imageprofile") ?: "")
                if(filePath.isNotEmpty() && filePath.length > 1){
                    imageBytes = ImageResizer.resize(filePath)
                    photoUri = Uri.fromFile(File(filePath))
                    loadProfileImage(photoUri)
                }
            }
        }
    }

    /**
     * Null until a camera result arrives; uploadProfile attaches an image part only when these
     * bytes are non-empty.
     */
    private var imageBytes: ByteArray? = null

    /**
     * Reacts only when the reporting ChipView has id img_clear_hobby, showing a toast that names
     * the removed chip.
     */
    override fun onChipRemoved(view: ChipView, chip: String) {
        when (view.id) {
            R.id.img_clear_hobby -> {

                Toast.makeText(this, """$chip was deleted""", Toast.LENGTH_SHORT).show()

            }
        }
    }

    /**
     * Shows the selected item's text as a long toast; nothing in the form state changes.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
        val text: String = parent.getItemAtPosition(pos).toString()

        // Showing selected spinner item
        Toast.makeText(parent.context, "Selected: $text", Toast.LENGTH_LONG).show()
    }

    override fun onNothingSelected(adapterView: AdapterView<*>) {
    }
    override fun onFocusChange(view: View, hasFocus: Boolean) {
    }

    /**
     * The fragment reports the chosen date already formatted as dd/MM/yyyy, and that text is
     * written into edtDateofBirth.
     */
    fun showDatePicker() {
        val datePickerFragment = DatePickerFragment ({ date ->
            edtDateofBirth.setText(date)
        })
        datePickerFragment.show(supportFragmentManager,"DatePicker")
    }

    /**
     * The selection callback is passed through the constructor rather than through fragment
     * arguments.
     */
    @SuppressLint("ValidFragment")
    class DatePickerFragment(private val onDateSelectListener: (String)->Unit) : DialogFragment(), DatePickerDialog.OnDateSetListener {
        override fun onStart() {
            super.onStart()
            val dialog = dialog
            if (dialog != null) {
                val window = dialog.window!!
                val width = -2
                val height = -2
                window.setLayout(width, height)
            }
        }

        lateinit var datepickerdialog: DatePickerDialog

        /**
         * The year, month and day are read from c before c is reused for the limit, so the dialog
         * starts on today's date while maxDate lies thirteen years earlier. The positive button is
         * recoloured once the dialog is shown, because getButton is called inside the show
         * listener.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val c = Calendar.getInstance()
            val year = c.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)
            datepickerdialog = DatePickerDialog(
                    activity!!,
                R.style.MyAppTheme, this, year, month, day
            )
            datepickerdialog.setOnShowListener {
                datepickerdialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(resources.getColor(R.color.colorAccent))
            }
            // Latest selectable date is 13 years before today
            c.setTime(Date())
            c.add(Calendar.YEAR, -13)
            val maxDate = c.time.time
            val datePicker = datepickerdialog.datePicker
            datePicker.maxDate = maxDate
            return datepickerdialog
        }

        /**
         * DatePicker months are zero-based, hence the +1; choosing 5 March 2000 arrives as month 2
         * and becomes notifyDateSelected(2000, 3, 5), which reports "05/03/2000".
         */
        override fun onDateSet(datePicker: DatePicker, year: Int, month: Int, day: Int) {
            notifyDateSelected(year, month + 1, day)
        }

        // Formats the date as dd/MM/yyyy
        fun notifyDateSelected(year: Int, month: Int, day: Int) {
            val smonth = month.toString()
            val sday = day.toString()
            // Single-digit values get a leading zero, so month 3 becomes "03" and day 12 stays
            // "12".
            val monthText = if (month < 10) "0$smonth" else smonth
            val dayText = if (day < 10) "0$sday" else sday
            onDateSelectListener("$dayText/$monthText/$year")
        }
    }

    /**
     * CommonDialogFragment calls this initializer with its inflated custom view. A non-null view
     * registers a positive callback that will read that view's radio group, and a null view
     * registers nothing.
     */
    private class GenderDialogListener(private val profile: Activity_EditProfile, private val dialog: CommonDialogFragment) : Function1<View?, Unit> {
        override fun invoke(p1: View?) {
            if (p1 != null) {
                dialog.setPositiveCallback(GenderDialogAction(p1, this))
            }
        }

        private class GenderDialogAction(private val view: View, private val listener: GenderDialogListener) : Function0<Unit> {
            override fun invoke() {
                handleGenderChoice()
            }

            /**
             * checkedRadioButtonId is -1 when no button is checked, and in that case spinGender
             * keeps its text; the dialog is dismissed either way.
             */
            private fun handleGenderChoice() {
                val rbGroup = view.findViewById<RadioGroup>(R.id.radio_group)
                val selectedId = rbGroup.checkedRadioButtonId
                if (selectedId != -1) {
                    val button = rbGroup.findViewById<View>(selectedId) as RadioButton
                    listener.profile.spinGender.setText(button.text)

                }
                listener.dialog.dismiss()
            }
        }
    }

    /**
     * Same wiring as GenderDialogListener, but the positive callback acts on the photo options.
     */
    private class PhotoDialogListener(private val profile: Activity_EditProfile, private val dialog: CommonDialogFragment) : Function1<View?, Unit> {
        override fun invoke(p1: View?) {
            if (p1 != null) {
                dialog.setPositiveCallback(PhotoDialogAction(p1, this))
            }
        }

        private class PhotoDialogAction(private val view: View, private val listener: PhotoDialogListener) : Function0<Unit> {
            override fun invoke() {
                handlePhotoChoice()
            }

            /**
             * Upload goes through requestPermissions and then the camera activity. Remove cancels
             * any Glide load into imgProfile and calls the delete endpoint. With no option
             * checked, the dialog is only dismissed.
             */
            private fun handlePhotoChoice() {
                val rbGroup = view.findViewById<RadioGroup>(R.id.radio_group)
                when (rbGroup.checkedRadioButtonId) {
                    R.id.rbUpload -> listener.profile.requestPermissions()
                    R.id.rbRemove -> {
                        Glide.with(listener.profile).clear(listener.profile.imgProfile)
                        listener.profile.removeProfilePhotoRequest()
                    }
                    else -> {
                    }
                }
                listener.dialog.dismiss()
            }
        }
    }

    /**
     * Both dialogs use CommonDialogFragment with OK/CANCEL labels and differ only in layout,
     * initializer and fragment tag.
     */
    private fun showGenderDialog() {
        val rbDialog = CommonDialogFragment.newInstance("OK", "CANCEL", R.layout.gender_dialog)
        rbDialog.setCustomViewInitializer(GenderDialogListener(this, rbDialog))
        rbDialog.show(supportFragmentManager, "gender")
    }

    private fun showPhotoDialog() {
        val rbDialog = CommonDialogFragment.newInstance("OK", "CANCEL", R.layout.radiobutton_dialog)
        rbDialog.setCustomViewInitializer(PhotoDialogListener(this, rbDialog))
        rbDialog.show(supportFragmentManager, "photo")
    }

    /**
     * The camera activity starts only when all four permissions are granted; any denial shows a
     * toast. The rationale callback continues the request without showing an explanation. On a
     * Dexter error the activity finishes, which drops unsaved edits. onSameThread delivers the
     * callbacks on the calling thread.
     */
    private fun requestPermissions() {
        Dexter.withActivity(this)
                .withPermissions(permission.CAMERA, permission.READ_EXTERNAL_STORAGE, permission.WRITE_EXTERNAL_STORAGE, permission.RECORD_AUDIO)
                .withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                        if (report.areAllPermissionsGranted()) {
                            startActivityForResult(Intent(this@Activity_EditProfile,
                                Activity__camera::class.java), CAMERA_REQUEST)
                        }else{
                            showToastOnUiThread("Permission Needed", Toast.LENGTH_SHORT)
                        }
                    }

                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                        token.continuePermissionRequest()
                    }
                }).withErrorListener {
                    Toast.makeText(applicationContext, "Error occurred! ", Toast.LENGTH_SHORT).show()
                    finish()
                }.onSameThread().check()
    }

    /**
     * On errCode 200 this shows the server message, resets imgProfile to the default drawable and
     * stores an empty "profile_image"; any other code shows errMsg. It uses getAccountService
     * instead of getApiService(this).
     */
    private fun removeProfilePhotoRequest() {
        ApiUtils.getAccountService().deleteProfileImage().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer { showProgress() })
                .doOnSuccess(Consumer { hideProgress2() })
                .doOnError(Consumer { hideProgress2() }).let { request -> addDisposable(subscribeWithResponse(request) { dataBeanBaseResponse ->
                    if (dataBeanBaseResponse.errCode == 200) {
                        showToastOnUiThread(dataBeanBaseResponse.data?.message, 0)
                        imgProfile.setImageResource(R.drawable.default_profile_image)
                        AppPreferences.setEncryptedString(this@Activity_EditProfile, "profile_image", "")
                    } else {
                        showToastOnUiThread(dataBeanBaseResponse.errMsg, 0)
                    }
                }) }
    }

    /**
     * URIs with the content scheme get their type from the ContentResolver. Any other URI,
     * including a null one whose text is "null", is mapped by extension; for example, a path
     * ending in "a.jpg" gives "jpg" and then "image/jpeg". The result is null when no type is
     * known.
     */
    fun getMimeType(uri: Uri?): String? {
        var mimeType : String ?= null
        mimeType    = if (uri?.scheme.equals("content")) {
            getContentResolver().getType(uri)
        } else {
            MimeTypeMap.getFileExtensionFromUrl(uri.toString())?.run {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(this)
            }
        }
        return mimeType
    }

    /**
     * This also sets photoUri to the parsed input. When the query returns no cursor, the URI's
     * path is used, so a plain "/storage/x.jpg" comes back unchanged. Otherwise the "_data" column
     * of the first row is returned.
     */
    private fun resolveFilePath(file: String): String {
        photoUri= Uri.parse(file)
        val returnCursor = contentResolver.query(photoUri!!, null, null, null, null)
        if (returnCursor == null) {
            val uri = photoUri!!
            return uri.path!!
        }
        returnCursor.moveToFirst()
        return returnCursor.getString(returnCursor.getColumnIndex("_data"))
    }
}
