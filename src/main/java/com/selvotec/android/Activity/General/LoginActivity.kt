/*
 * Sign-in screen that either forwards an existing session straight to the next screen or collects
 * a username and password and sends them, with a push token and device id, to the login API.
 * Clicking the login button validates the fields and checks the network. It then gets the push
 * token from preferences or from FirebaseInstanceId and hands it to loginWithToken, which sends
 * the request on an IO thread and returns its result on the main thread. handleLoginResult
 * branches on errCode: 200 saves the profile and routes on, 403 opens sign-up in OTP mode, and 420
 * offers account activation and then retries the login. showLoading and hideLoading swap the login
 * button with the progress row for every request.
 */
package com.selvotec.android.Activity.General

import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import com.google.firebase.iid.FirebaseInstanceId
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.Mpin.MpinActivity
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.LoginResponse
import com.selvotec.android.Model.api_requests.LoginRQ
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.disableCopyPaste
import com.selvotec.android.utils.savePreferenceSettings
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_main.*

class LoginActivity : BaseActivity(), View.OnClickListener {

    // Assigned only after validation passes in onClick; loginWithToken and the 403 branch read it,
    // so reaching them before a login click would throw an uninitialized-property exception.
    lateinit var username: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // setupListeners still runs after a session redirect has called finish.
        checkExistingSession()
        setupListeners()
    }

    fun checkExistingSession() {
        if (SessionManager.getOrCreateInstance(this).isLoggedIn()) {
            // Same threshold as the followings check in saveLoginDetails: a stored count of 5 or
            // more opens BottomNavigationActivity, while 3 (or the default 0 when never saved)
            // opens Activity_addpeople.
            if (AppPreferences.getIntWithDefault(this, "followcount", 0) >= 5) {
                startActivity(Intent(this, BottomNavigationActivity::class.java))
            } else {
                startActivity(Intent(this, Activity_addpeople::class.java))
            }
            // Removes the login screen from the back stack so Back does not return to it.
            finish()
        }

        // Runs whether or not a session was found, so the spinner is white before any request
        // starts.
        pbLoadingLogin.indeterminateDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
    }

    fun setupListeners() {
        btnLogin.setOnClickListener(this)
        txtCreateNew.setOnClickListener(this)
        txtForgotPassword.setOnClickListener(this)
        edtPassword.disableCopyPaste()
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.btnLogin -> {
                // Clears the previous attempt's errors so only the current failure is shown.
                ilUsername.error = null
                ilPassword.error = null
                // Checked on the raw text, so a username of only spaces passes here and becomes an
                // empty string after the trim below.
                if (edtUsername.text.toString().isEmpty()) {
                    ilUsername.isErrorEnabled = true
                    ilUsername.error = getString(R.string.error_field_mandatory)
                    return
                }
                if (edtPassword.text.toString().isEmpty()) {
                    ilPassword.error = getString(R.string.error_field_mandatory)
                    return
                }
                // Counted after trimming characters up to ' ' from both ends: "  abc1234  " trims
                // to 7 characters and is rejected.
                val passwordText = edtPassword.text.toString().trim { it <= ' ' }
                if (passwordText.length < 8) {
                    ilPassword.isErrorEnabled = true
                    ilPassword.error = getString(R.string.lengthpass)
                    return
                }

                ilUsername.isErrorEnabled = false
                ilPassword.isErrorEnabled = false

                username = edtUsername.text.toString().trim { it <= ' ' }
                if (AppUtils.isNetworkConnected(this)) {
                    val token = AppPreferences.getEncryptedStringWithDefault(this, "firebase_token", "")
                    // An empty cached token means none is stored, so one is fetched before logging
                    // in.
                    if (token == "") {
                        // Shown early because the token fetch is asynchronous; the request's
                        // doOnSubscribe shows it again.
                        showLoading()
                        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { instanceIdResult ->
                            val deviceToken = instanceIdResult.token
                            loginWithToken(deviceToken)
                        }.addOnFailureListener { loginWithToken("") }
                    } else {
                        loginWithToken(token)
                    }
                } else {
                    showIndefiniteSnackbar(getString(R.string.interneterror))
                }
            }
            // The empty handle reaches SignUpFragment unchanged through SignUpActivity.
            R.id.txtCreateNew -> startActivity(Intent(this@LoginActivity, SignUpActivity::class.java).putExtra("handle", ""))
            R.id.txtForgotPassword -> startActivity(
                    Intent(this@LoginActivity,
                            Activity_ForgotPassword::class.java))
        }
    }

    fun loginWithToken(token: String) {
        // Read from the field when the request is built, not when the button was clicked.
        val password = edtPassword.text.toString().trim { it <= ' ' }
        val uuid = AppUtils.getAndroidId(this)
        val loginRQ = LoginRQ(username, password, token,uuid)

        // Runs the call on the IO scheduler and delivers to the main thread, so the loading
        // toggles and handleLoginResult touch views there; both success and error restore the
        // button.
        val observable = ApiUtils.getApiService().login(loginRQ)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> showLoading() }
                .doOnError { throwable -> hideLoading() }
                .doOnSuccess { loginResult -> hideLoading() }

        addDisposable(observable.subscribeWithResponse { handleLoginResult(it) })
    }

    private fun hideLoading() {
        btnLogin.visibility = View.VISIBLE
        llLoadingLogin.visibility = View.INVISIBLE
    }

    private fun showLoading() {
        btnLogin.visibility = View.INVISIBLE
        llLoadingLogin.visibility = View.VISIBLE
    }

    private fun handleLoginResult(response: BaseResponse<LoginResponse>) {
        if (response.errCode == 200) {
            // data may be null; saveLoginDetails then saves nothing and stays on this screen.
            saveLoginDetails(response.data)
        } else if (response.errCode == 403) {
            // A 403 with a non-empty username opens SignUpActivity with flag true, which shows
            // VerifyOtpFragment with this email and the password field's text.
            if (!username.equals("", ignoreCase = true)) {
                startActivity(Intent(this@LoginActivity, SignUpActivity::class.java)
                        .putExtra("flag", true)
                        .putExtra("email", username)
                        .putExtra("password", edtPassword.text.toString()))
                finish()
            } else {
                // Reached when the username was only whitespace.
                showIndefiniteSnackbar(getString(R.string.err_msg_valid_email))
            }
        } else if (response.errCode == 420) {
            showActivationDialog(response)
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    private fun saveLoginDetails(response: LoginResponse?) {
        if (response != null) {
            AppPreferences.setEncryptedString(this, "profile_image", response.profile_pic)
            AppPreferences.setEncryptedString(this, "user_id", response.userId)
            AppPreferences.setEncryptedString(this, "first_name", response.firstName)
            AppPreferences.setEncryptedString(this, "last_name", response.lastName)
            AppPreferences.setEncryptedString(this, "handle", response.handle)
            AppPreferences.setEncryptedString(this, "email", response.email)
            AppPreferences.setInt(this, "followcount", response.followings)
            AppPreferences.setEncryptedString(this, "gender", response.gender)
            // Fixed value written on every login, not taken from the response.
            AppPreferences.setEncryptedString(this, "fee", "5.0")
            AppPreferences.setBoolean(this, "isTpinSet", response.isTpinSet)

            val preferenceSetting = response.prefereces
            if (preferenceSetting != null) {
                savePreferenceSettings(preferenceSetting, this)
            }

            val sessionManager = SessionManager.getOrCreateInstance(this)
            // Both values must be non-null; a null throws NullPointerException after the
            // preferences above are already written.
            sessionManager.saveUser(response.userId!!, response.email!!)

            // Priority order: MPIN setup first, then fewer than 5 followings, then the main
            // screen; for example, followings 7 with isTpinSet true opens
            // BottomNavigationActivity.
            val nextSteps = if (response.isTpinSet == false) {
                Intent(this@LoginActivity, MpinActivity::class.java)
            } else if (response.followings < 5) {
                Intent(this@LoginActivity, Activity_addpeople::class.java)
            } else {
                Intent(this@LoginActivity, BottomNavigationActivity::class.java)
            }

            // Clears the task so the chosen screen becomes its root.
            nextSteps.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(nextSteps)
            finish()
        }
    }


    private fun showActivationDialog(response: BaseResponse<LoginResponse>) {
        val dialog = CommonDialogFragment.newInstance("CONFIRM", "CANCEL", description = getString(R.string.activateAccount))
        dialog.setPositiveCallback{
            // The dialog is dismissed before the activation request starts.
            dialog.dismiss()
            checkAccountStatus(response)
        }
        dialog.show(supportFragmentManager, "DeactivateDialog")
    }

    private fun checkAccountStatus(loginResponse: BaseResponse<LoginResponse>) {
        val apiService = ApiUtils.getAccountService()
        // Uses the username field's current text rather than the username property.
        val observable = apiService.activateAccount(edtUsername.text.toString().trim(), 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable -> showLoading() }
                .doOnError { throwable -> hideLoading() }
                .doOnSuccess { }
        addDisposable(observable.subscribeWithResponse { response -> handleAccountInfo(response, loginResponse) })
    }

    private fun handleAccountInfo(response: BaseResponse<InfoResponse>, loginResponse: BaseResponse<LoginResponse>) {
        if (response.errCode == 200) {
            // Retries with the cached token without fetching a new one, so an empty token is sent
            // if none was stored.
            val token = AppPreferences.getEncryptedStringWithDefault(this, "firebase_token", "")
            loginWithToken(token)
        } else {
            hideLoading()
            showIndefiniteSnackbar(response.errMsg)
        }
    }
}
