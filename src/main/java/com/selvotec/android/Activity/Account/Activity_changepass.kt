/*
 * Validates the old, new and confirm password fields, then sends a change-password request with
 * the stored user id. While the request runs, the submit button is swapped for a progress bar, and
 * it is swapped back on success or error. A response with errCode 200 shows the returned message
 * and closes the screen; otherwise errMsg is shown and the user can try again.
 */
package com.selvotec.android.Activity.Account

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.ChangePasswordModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_changepass.*

class Activity_changepass : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_changepass)
        setupToolbar()
        title = "Change Password"
        btnCurrencyPreferenceUpdate.setOnClickListener {
            if (canSubmit()) showOverlayNow()
        }
    }

    private fun canSubmit(): Boolean {
        // Errors from an earlier attempt are cleared first; the checks then run in order and stop
        // at the first failure, so at most one field shows an error.
        iloldPassword.error = null
        ilNewPassword.error = null
        ilConfirmNewPassword.error = null

        // trim { it <= ' ' } strips spaces and control characters, so a field holding only spaces
        // counts as empty.
        if (edtoldPassword.text.toString().trim { it <= ' ' }.isEmpty()) {
            iloldPassword.isErrorEnabled = true
            iloldPassword.error = getString(R.string.oldpass_error)
            return false
        } else iloldPassword.isErrorEnabled = false
        if (edtNewPassword.text.toString().trim { it <= ' ' }.isEmpty()) {
            ilNewPassword.isErrorEnabled = true
            ilNewPassword.error = getString(R.string.newpass_error)
            return false
        } else ilNewPassword.isErrorEnabled = false
        if (edtConfirmNewPassword.text.toString().trim { it <= ' ' }.isEmpty()) {
            ilConfirmNewPassword.isErrorEnabled = true
            ilConfirmNewPassword.error = getString(R.string.err_msg_confirm_password)
            return false
        } else {
            // The two values are compared after trimming, so "abc " and "abc" match.
            if (edtConfirmNewPassword.text.toString().trim { it <= ' ' } != edtNewPassword.text.toString().trim { it <= ' ' }) {
                ilConfirmNewPassword.isErrorEnabled = true
                ilConfirmNewPassword.error = getString(R.string.err_msg_match_password)
                return false
            } else ilConfirmNewPassword.isErrorEnabled = false
        }

        return true
    }

    @SuppressLint("CheckResult")
    private fun showOverlayNow() {
        // The user id is read from encrypted preferences under "user_id"; the three fields are
        // read untrimmed, so they are sent exactly as typed.
        val userId: String = AppPreferences.getEncryptedString(this, "user_id")
        val edtoldPassword1 = edtoldPassword.text.toString()
        val edtNewPassword1 = edtNewPassword.text.toString()
        val edtConfirmNewPassword1 = edtConfirmNewPassword.text.toString()

        ApiUtils.getAccountService()
                .changePassword(ChangePasswordModel.ChangePasswordRequest(userId, edtoldPassword1, edtNewPassword1, edtConfirmNewPassword1))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgressBar() }
                .doOnSuccess { hideProgressBar() }
                .doOnError { hideProgressBar() }
                .subscribeWithResponse { handleChangeResult(it) }
                .also { addDisposable(it) }
    }

    private fun handleChangeResult(response: BaseResponse<ChangePasswordModel>) {
        // On success the message is shown and finish closes the screen; any other code keeps the
        // screen open with errMsg.
        if (response.errCode == 200) {
            showSnackbar(response.data?.message, 0)
            finish()
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    // Called from both doOnSuccess and doOnError, so the button comes back whatever the outcome.
    private fun hideProgressBar() {
        btnCurrencyPreferenceUpdate.visibility = View.VISIBLE
        progress_changepass.visibility = View.GONE
    }

    private fun showProgressBar() {
        // Hiding the button while the request runs stops a second tap from sending another
        // request.
        btnCurrencyPreferenceUpdate.visibility = View.GONE
        progress_changepass.visibility = View.VISIBLE
    }
}
