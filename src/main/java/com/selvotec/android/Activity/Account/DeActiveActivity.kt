/*
 * Lets the user pick a deactivation reason, confirm it, and deactivate the account on the server.
 * On creation the reason list loads into ReasonAdapter. The button runs confirmDeactivate, which
 * checks the adapter's selection and any required free text, then shows a confirm dialog. Only
 * that dialog's positive button calls deactivateAccount. Both network calls swap the progress bar
 * and the button the same way, so the button is hidden while a request runs. A response counts as
 * success when errCode is 200 or -1.
 */
package com.selvotec.android.Activity.Account

import com.selvotec.android.ViewIds
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Adapter.ReasonAdapter
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.GetAccountDeactivation
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class DeActiveActivity : BaseActivity()
{

    /**
     * This one adapter instance holds both the shown reasons and the user's current selection,
     * which confirmDeactivate reads later.
     */
    private val reasonAdapter = ReasonAdapter()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_deactivate)
        setupToolbar()
        configureActionBar()
        title = "Deactivate Account"
        findViewById<RecyclerView>(ViewIds.Id.rvDeactivationReasons).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(ViewIds.Id.rvDeactivationReasons).adapter = reasonAdapter
        findViewById<Button>(ViewIds.Id.btnDeActive).setOnClickListener { confirmDeactivate() }
        // The reason request starts only after the list and button are wired, so the response has
        // an adapter to fill.
        getDecorRoot()
    }
    private fun getDecorRoot()
    {
        // The request runs on an IO thread and its results are handled on the main thread. The
        // overlay shows on subscribe and hides on success or error, so the button comes back
        // however the call ends.
        addDisposable(ApiUtils.getAccountService().getDeactivationReasons()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ showOverlayNow() }
                .doOnError{ hideProgressBar() }
                .doOnSuccess{ hideProgressBar() }
                .subscribeWithResponse {
                    showReasons(it)
                })
    }

    private fun showOverlayNow()
    {
        findViewById<ProgressBar>(ViewIds.Id.pbLoading).visibility = (View.VISIBLE)
        findViewById<Button>(ViewIds.Id.btnDeActive).visibility  = (View.INVISIBLE)
    }

    private fun hideProgressBar()
    {
        findViewById<ProgressBar>(ViewIds.Id.pbLoading).visibility = (View.INVISIBLE)
        findViewById<Button>(ViewIds.Id.btnDeActive).visibility  = (View.VISIBLE)
    }

    private fun showReasons(it: BaseResponse<List<GetAccountDeactivation>>)
    {
        // Null data becomes an empty list, which clears the shown reasons. Any other errCode
        // leaves the list as it was and offers a Retry snackbar that calls getDecorRoot again.
        if(it.errCode == -1 || it.errCode == 200)
        {
            reasonAdapter.deactivationReasons = (it.data ?: listOf()).toMutableList()
            reasonAdapter.notifyDataSetChanged()
        }
        else
        {
            showSnackbarWithActionDuration(it.errMsg, "Retry", 0, View.OnClickListener { getDecorRoot() })
        }
    }

    private fun confirmDeactivate()
    {
        // This stays empty unless the chosen reason asks for an explanation, and that empty string
        // is what deactivateAccount then sends.
        var text = ""
        // A selectedReasonId of 0 is treated as no reason chosen.
        if(reasonAdapter.selectedReasonId == 0)
        {
            showIndefiniteSnackbar("Please select one reason.")
            return
        }
        if(reasonAdapter.extraReasonRequired)
        {
            // The text is trimmed, so input of only spaces counts as blank and shows explainError
            // instead of going on.
            text = reasonAdapter.reasonEditText?.text.toString().trim()
            if(text.isBlank())
            {
                reasonAdapter.explainError?.visibility = (View.VISIBLE)
                return
            }
            // Hiding the error once valid text is given stops an old message from staying after
            // the user corrects it.
            reasonAdapter.explainError?.visibility = (View.GONE)
        }
        val dialogFragment = CommonDialogFragment.newInstance("CONFIRM", "CANCEL", description = "Are you sure you want to Deactivate Your Account?")
        // The text is fixed before the dialog opens, but the reason id is read only when the
        // positive button is pressed.
        dialogFragment.setPositiveCallback {
            dialogFragment.dismiss()
            deactivateAccount(text)
        }
        dialogFragment.setNegativeCallback {
            dialogFragment.dismiss()
        }
        dialogFragment.show(supportFragmentManager, "Deactivate")
    }
    private fun deactivateAccount(other: String)
    {
        // Sends the stored encrypted "email" value, 0, the selected reason id and the extra text.
        addDisposable(ApiUtils.getAccountService()
                .deactivateAccount(AppPreferences.getEncryptedString(this, "email"),0, reasonAdapter.selectedReasonId, other)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{ showOverlayNow() }
                .doOnError{ hideProgressBar() }
                .doOnSuccess{ hideProgressBar() }
                .subscribeWithResponse { handleDeactivateResponseData(it) })
    }

    private fun handleDeactivateResponseData(response: BaseResponse<InfoResponse>)
    {
        if(response.errCode == 200 || response.errCode == -1)
        {
            showToastOnUiThread(response.data?.message, Toast.LENGTH_LONG)
            val context : Context = this@DeActiveActivity
            // On success the activation status preference is set to 0 before logout, so it already
            // reads 0 when the session ends.
            AppPreferences.setInt(context, "preference_account_activation_status", 0)
            SessionManager.getOrCreateInstance(context).logout()
        }
        else
        {
            // On failure the user stays on this screen and sees the server message in an
            // indefinite snackbar.
            showIndefiniteSnackbar(response.errMsg)
        }
    }

}
