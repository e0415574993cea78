/*
 * Shows a success screen whose layout and button action depend on mode. In mode 0 the button logs
 * in with the email and password passed to setCredentials, and it first fetches a Firebase push
 * token when none is stored yet. In mode 1 the button opens LoginActivity and closes the current
 * task. A login with errCode 200 writes the user's data to encrypted preferences and
 * SessionManager, then opens MPIN setup, the add-people screen or the main screen. setCredentials
 * has to be called before the fragment is shown, and mode is kept across recreation through the
 * instance-state bundle.
 */
package com.selvotec.android.Fragment.General

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.firebase.iid.FirebaseInstanceId
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.General.LoginActivity
import com.selvotec.android.Activity.Mpin.MpinActivity
import com.selvotec.android.Activity.NewsFeed.Activity_addpeople
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.Constants
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.LoginResponse
import com.selvotec.android.Model.api_requests.LoginRQ
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.savePreferenceSettings
import com.selvotec.android.utils.subscribeWithResponse
import kotlinx.android.synthetic.main.fragment_successfragment.*

class LoginSuccessFragment : BaseFragment() {

    // 0: log in with the stored credentials, otherwise: go to the login screen
    var mode: Int = 0
        // Only setCredentials and state restoration change it.
        private set
    // Null until setCredentials runs; performLogin sends an empty string in that case.
    private var email: String? = null
    private var password: String? = null

    fun setCredentials(mode: Int, email: String, password: String) {
        this.mode = mode
        this.email = email
        this.password = password
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first creation the bundle is null and the value from setCredentials stays; after
        // recreation the saved value wins, with the current mode as the default.
        mode = savedInstanceState?.getInt("mode", mode) ?: mode
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("mode", mode)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Both layouts are expected to contain startbutton, since onActivityCreated binds it
        // whichever layout was inflated.
        return if (mode != 0) inflater.inflate(R.layout.fragment_successcreate, container, false)
        else inflater.inflate(R.layout.fragment_successfragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        startbutton.setOnClickListener {
            when (mode) {
                0-> {
                    // An empty result means no token has been stored yet.
                    val fireBaseToken= AppPreferences.getEncryptedStringWithDefault(baseActivity,"firebase_token","")
                    if (fireBaseToken=="") {
                        // Progress is shown while the token is fetched; performLogin shows it
                        // again on subscribe.
                        showProgress()
                        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener {
                            performLogin(it.token)
                        }.addOnFailureListener { performLogin("") }.addOnCompleteListener { }
                    }else{
                        performLogin(fireBaseToken)
                    }

                }
                1-> {
                    val intent = Intent(activity,LoginActivity::class.java)
                    startActivity(intent)
                    // finishAffinity closes this activity and the ones below it in the task, so
                    // Back cannot return to this screen.
                    baseActivity.finishAffinity()
                }
            }
        }
    }

    fun performLogin(token: String) {
        val request = LoginRQ(
            email ?: "",
            password ?: "",
            token,
            Constants.deviceId(baseActivity)
        )
        // The spinner is hidden again on either success or error, so the button comes back even
        // after a failed login.
        val call = ApiUtils.getAPIService().login(request)
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress()  }
            .doOnError { hideProgress() }
            .doOnSuccess { hideProgress() }
        addDisposable(subscribeWithResponse(call) { handleResponse(it) })
    }

    // Swaps the button and the spinner; INVISIBLE keeps each view's space so the layout does not
    // jump.
    override fun hideProgress() {
        startbutton.visibility = View.VISIBLE
        pbLoadingLogin.visibility = View.INVISIBLE
    }

    override fun showProgress() {
        startbutton.visibility = View.INVISIBLE
        pbLoadingLogin.visibility = View.VISIBLE
    }

    private fun handleResponse(response: BaseResponse<LoginResponse>) {
        // A non-200 code leaves the user on this screen with the server message in an indefinite
        // snackbar, so they can tap the button again.
        if (response.errCode != 200) {
            baseActivity.showIndefiniteSnackbar(response.errMsg)
        } else {
            saveLoginData(response.data)
        }
    }

    private fun saveLoginData(response: LoginResponse?) {
        // A null response writes nothing and does not navigate.
        response?.apply {
            AppPreferences.setEncryptedString(baseActivity, "profile_image", profile_pic)
            AppPreferences.setEncryptedString(baseActivity, "user_id", userId)
            AppPreferences.setEncryptedString(baseActivity, "first_name", firstName)
            AppPreferences.setEncryptedString(baseActivity, "last_name", lastName)
            AppPreferences.setEncryptedString(baseActivity, "handle", handle)
            AppPreferences.setEncryptedString(baseActivity, "email", email)
            AppPreferences.setInt(baseActivity, "followcount", followings)
            AppPreferences.setEncryptedString(baseActivity, "gender", gender)
            AppPreferences.setEncryptedString(baseActivity, "fee", "5.0")
            AppPreferences.setBoolean(baseActivity, "isTpinSet", isTpinSet)
            // Preference settings are saved only when the response includes them.
            prefereces?.let {
                savePreferenceSettings(it, baseActivity)
            }
            val store =
                SessionManager.getOrCreateInstance(baseActivity)
            // The !! operators throw if the response lacks userId or email.
            store.saveUser(userId!!, email!!)
            // For example: isTpinSet false opens MpinActivity whatever the followings count; true
            // with followings 3 opens Activity_addpeople; true with followings 5 opens
            // BottomNavigationActivity.
            val intent = if (!isTpinSet) Intent(baseActivity, MpinActivity::class.java)
            else if (followings < 5) Intent(baseActivity, Activity_addpeople::class.java)
            else Intent(baseActivity, BottomNavigationActivity::class.java)
            // The new activity starts in a fresh task with the old one cleared, and finishAffinity
            // also closes the current activity stack.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            baseActivity.finishAffinity()
        }
    }

}
