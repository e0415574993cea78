/*
 * Collects sign-up form input, validates it and sends a registration request to the API, then
 * opens OTP verification when the request succeeds. Submitting runs validateForm first. A
 * LoadingDialog then gets this fragment as its location callback. onLocationReceived stores the
 * coordinates and calls submitSignUp directly if phone-state permission is held. Otherwise it asks
 * for the permission, and onRequestPermissionsResult calls submitSignUp once it is granted.
 * latitude and longitude are the state shared by these steps, so they must be set before
 * submitSignUp reads them. The referral field is filled from the "handle" argument and from the
 * last path segment of a dynamic link.
 */
package com.selvotec.android.Fragment.General

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.selvotec.android.Activity.General.LoginActivity
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.LoadingDialog
import com.selvotec.android.utils.LocationCallback
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_sign_up.*

class SignUpFragment : BaseFragment(), View.OnClickListener, LocationCallback {

    // Written by onLocationReceived and read by submitSignUp, which sends an empty string while
    // either one is null.
    private var latitude: String? = null
    private var longitude: String? = null

    // Used by nameFilter to reject these characters typed into the name fields.
    private val forbiddenChars = "~#^|$%&*!"

    companion object {
        /**
         * The handle is stored under "handle", which is the key onActivityCreated reads back into
         * the referral field, so both places must use the same key.
         */
        fun newInstance(handle: String): SignUpFragment {
            val args = Bundle()
            args.putString("handle", handle)
            val fragment = SignUpFragment()
            fragment.arguments = args
            return fragment
        }
    }


    // granted is not read. The coordinates are stored before anything else, so that submitSignUp
    // sends them whether it runs here or later from onRequestPermissionsResult.
    override fun onLocationReceived(granted: Boolean, Latitude: String, Longitude: String) {
        this.latitude = Latitude
        this.longitude = Longitude
        if (checkPermissions()) submitSignUp()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sign_up, container, false)

    }

    private fun setupViews() {

        toolbar?.title = "Sign Up"
        toolbar?.setNavigationOnClickListener {
            baseActivity.onBackPressed()
        }
        edtlname.setOnClickListener(this)
        btnSubmit.setOnClickListener(this)
        txtLogin.setOnClickListener(this)
        termsOfAgreement.setOnClickListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        handleDynamicLinks()
        setupViews()
        // Both name fields share one filter instance.
        edtFname.filters = arrayOf(nameFilter)
        edtlname.filters = arrayOf(nameFilter)
        // The argument is written here at once, and the dynamic-link callback writes the same
        // field when it runs, so whichever writes last is what the field shows.
        if(arguments!=null) {
            edtReferral.setText(arguments?.getString("handle"))
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.txtLogin -> {
                startActivity(Intent(baseActivity, LoginActivity::class.java))
                // Finishing the host activity means Back from the login screen does not come back
                // to sign-up.
                baseActivity.finish()
            }
            R.id.termsOfAgreement -> {

                startActivity(Intent(baseActivity, TermsAndConditions::class.java).putExtra("webUrl", "https://www.socialapp.example/terms_and_conditions/mobile"))
            }
            R.id.btnSubmit -> {
                // A failed validation stops here. On success, submission goes on only through
                // onLocationReceived, because the dialog is given this fragment as its
                // LocationCallback.
                if (validateForm()) {
                    val dialog = LoadingDialog(baseActivity, false, false)
                    dialog.setLocationCallback(this)
                    dialog.show()
                }
            }
        }
    }

    // Returning "" drops the inserted text and returning null keeps it unchanged. The whole
    // inserted text must be found inside forbiddenChars. For example, typing "#" returns "" and
    // typing "a" returns null.
    private val nameFilter = InputFilter { source, start, end, dest, dstart, dend ->
        if (source != null && forbiddenChars.contains(("" + source))) {
            return@InputFilter ""
        }
        null
    }

    private fun handleDynamicLinks() {
        if (baseActivity != null)
            FirebaseDynamicLinks.getInstance().getDynamicLink(baseActivity.intent)
                    .addOnSuccessListener(baseActivity, OnSuccessListener<PendingDynamicLinkData> { pendingDynamicLinkData -> // Get deep link from result (may be null if no link is found)
                        if (pendingDynamicLinkData != null) {
                            val deepLink: Uri? = pendingDynamicLinkData?.getLink()
                            // For example, a link whose path ends in /abc123 puts "abc123" into
                            // the referral field.
                            val lastSegment = deepLink?.getLastPathSegment()
                            edtReferral?.setText(lastSegment)
                        }
                    })
                    .addOnFailureListener(baseActivity, DynamicLinkFailureListener)
    }

    // Every check runs with no early return, so all field errors show at once. The errors are
    // cleared first so that a field the user corrected loses its old message. formIsValid only
    // ever changes from true to false.
    private fun validateForm(): Boolean {
        var formIsValid = true
        ilFullname.error = null
        lname.error=null
        ilEmail.error = null
        ilHandle.error = null
        ilPassword.error = null
        ilConfirmPassword.error = null


        when {
            // Names are trimmed and must be 3 to 45 characters long. A blank field gets the
            // mandatory message, and "Al" gets the length message.
            edtFname.text.toString().trim().isNotEmpty() -> if (!isValidName(edtFname.text.toString().trim())) {
                formIsValid = false
                ilFullname.isErrorEnabled = true
                ilFullname.error = getString(R.string.error_lenghtfname)
            } else ilFullname.isErrorEnabled = false
            else -> {
                formIsValid = false
                ilFullname.isErrorEnabled = true
                ilFullname.error = getString(R.string.error_field_mandatory)
            }
        }


        when {
            edtlname.text.toString().trim().isNotEmpty() -> if (!isValidName(edtlname.text.toString().trim())) {

                formIsValid = false
                lname.isErrorEnabled = true
                lname.error = getString(R.string.error_lenghtfname)

            } else lname.isErrorEnabled = false
            else -> {
                formIsValid = false
                lname.isErrorEnabled = true
                lname.error = getString(R.string.error_field_mandatory)
            }
        }

        when {
            edtEmail.text.toString().trim().isNotEmpty() -> if (!AppUtils.isValidEmail(edtEmail.text.toString().trim())) {
                formIsValid = false
                ilEmail.isErrorEnabled = true
                ilEmail.error = getString(R.string.err_msg_valid_email)
            } else ilEmail.isErrorEnabled = false
            else -> {
                formIsValid = false
                ilEmail.isErrorEnabled = true
                ilEmail.error = getString(R.string.error_field_mandatory)
            }
        }

        when {
            // A handle must be 6 to 16 characters after trimming, so "user1" (5 characters) fails.
            edtHandle.text.toString().trim().isNotEmpty() -> if (!isValidHandle(edtHandle.text.toString().trim())) {
                formIsValid = false
                ilHandle.error = resources.getString(R.string.err_msg_valid_handle)
            } else ilHandle.isErrorEnabled = false
            else -> {
                formIsValid = false
                ilHandle.isErrorEnabled = true
                ilHandle.error = getString(R.string.error_field_mandatory)
            }
        }

        when {
            // A password needs at least 8 characters after trimming, and there is no upper limit.
            edtPassword.text.toString().trim().isNotEmpty() -> if (edtPassword.text.toString().trim().length < 8) {

                formIsValid = false
                ilPassword.isErrorEnabled = true
                ilPassword.error = getString(R.string.lengthpass)

            } else ilPassword.isErrorEnabled = false
            else -> {
                formIsValid = false
                ilPassword.isErrorEnabled = true
                ilPassword.error = getString(R.string.error_field_mandatory)
            }
        }

        when {
            edtConfirmPassword.text.toString().trim().isNotEmpty() -> ilConfirmPassword.isErrorEnabled = false
            else -> {
                formIsValid = false
                ilConfirmPassword.isErrorEnabled = true
                ilConfirmPassword.error = getString(R.string.error_field_mandatory)
            }
        }

        // This check runs after the mandatory check on the same layout, so its result replaces
        // that layout's earlier error message and enabled state.
        when (edtPassword.text.toString().trim() == edtConfirmPassword.text.toString()) {
            false -> {
                formIsValid = false
                ilConfirmPassword.isErrorEnabled = true
                ilConfirmPassword.error = getString(R.string.err_msg_match_password)
            }
            else -> ilConfirmPassword.isErrorEnabled = false
        }
        // The terms checkbox has no layout of its own, so its failure is shown as a toast.
        if (cb_termsAndConditions.isChecked) {

        } else {
            Toast.makeText(baseActivity, "Please agree to terms and conditions", Toast.LENGTH_SHORT).show();
            formIsValid = false
        }
        return formIsValid
    }

    private fun isValidHandle(handle: String) = handle.length in 6..16


    private fun isValidName(isName: String) = isName.length in 3..45


    // This reads the form views directly, so it must run while the view exists. term_and_condition
    // is sent as the fixed "1" because validateForm already required the checkbox to be ticked. A
    // missing phone number or coordinate is sent as "".
    fun submitSignUp() {
        val params = HashMap<String, String>()
        params["first_name"] = edtFname.text.toString().trim()
        params["last_name"] = edtlname.text.toString().trim()
        params["email"] = edtEmail.text.toString().trim()
        params["handle"] = edtHandle.text.toString().trim()
        params["password"] = edtPassword.text.toString().trim()
        params["invite_code"] = edtReferral.text.toString().trim()
        params["confirm_password"] = edtPassword.text.toString().trim()
        params["term_and_condition"] = "1"
        params["mobile_number"] = AppUtils.getPhoneNumber(baseActivity) ?: ""
        params["latitude"] = latitude ?: ""
        params["longitude"] = longitude ?: ""

        // The request runs on the io scheduler and its results come back on the main thread. The
        // progress bar replaces the button on subscribe, and the button comes back on either
        // success or error.
        val observable = ApiUtils.getAPIService(baseActivity).registerUser(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideLoginProgress() }
                .doOnSuccess { hideLoginProgress() }

        // The subscription is handed to BaseFragment's addDisposable.
        addDisposable(observable.subscribeWithResponse {
            when {
                it.errCode == 200 -> {
                    // The email and password are passed on to verification. The transaction
                    // replaces the sign-up container and is added to the back stack, so Back
                    // returns to the form.
                    val fragment = VerifyOtpFragment.newInstance(edtEmail.text.toString().trim(), edtPassword.text.toString().trim(), 0)
                    baseActivity.supportFragmentManager.beginTransaction()
                            .replace(R.id.Sign_fragment_container, fragment)
                            .addToBackStack("")
                            .commit()
                }
                // Codes 31 and 32 show the server message on the handle field, code 58 shows it on
                // the email field, and any other code shows it in a snackbar.
                it.errCode == 31 || it.errCode == 32 -> {
                    ilHandle.isErrorEnabled = true
                    ilHandle.error = it.errMsg
                }
                it.errCode == 58 -> {
                    ilEmail.isErrorEnabled = true
                    ilEmail.error = it.errMsg
                }
                else -> showSnackbar(it.errMsg, Snackbar.LENGTH_SHORT)
            }
        })

    }

    // Undoes showProgress.
    private fun hideLoginProgress() {
        btnSubmit.visibility = View.VISIBLE
        pbLoadingSignup.visibility = View.INVISIBLE
    }

    override fun showProgress() {
        btnSubmit.visibility = View.INVISIBLE
        pbLoadingSignup.visibility = View.VISIBLE
    }

    // Returns true only when READ_PHONE_STATE is already granted. Otherwise it starts a permission
    // request and returns false, and submission continues in onRequestPermissionsResult.
    private fun checkPermissions(): Boolean {
        val readState = ContextCompat.checkSelfPermission(baseActivity, Manifest.permission.READ_PHONE_STATE)
        val listPermissionsNeeded: MutableList<String> = ArrayList()

        if (readState != PackageManager.PERMISSION_GRANTED)
            listPermissionsNeeded.add(Manifest.permission.READ_PHONE_STATE)

        if (!listPermissionsNeeded.isEmpty()) {
            requestPermissions(listPermissionsNeeded.toTypedArray(), permissionRequestCode)
            return false
        }
        return true
    }

    private val permissionRequestCode = 1121
    // Only the first result is checked, because checkPermissions asks for just one permission. If
    // it is granted, the stored coordinates are submitted. If it is denied, an indefinite snackbar
    // appears whose Retry calls checkPermissions again.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == permissionRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                submitSignUp()
            } else {
                baseActivity.showSnackbarWithActionDuration("Please grant Phone Calls permission", "Retry", Snackbar.LENGTH_INDEFINITE, View.OnClickListener {
                    checkPermissions()
                })
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
