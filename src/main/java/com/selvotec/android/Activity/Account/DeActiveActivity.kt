package com.selvotec.android.Activity.Account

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
import com.selvotec.android.Constants.SharedPrefs
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.GetAccountDeactivation
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.R
import com.selvotec.android.ViewIds
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Screen where the user picks deactivation reasons, confirms in a dialog and, on success, is
 * logged out.
 */
class DeActiveActivity : BaseActivity()
{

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
        getDecorRoot()
    }
    private fun getDecorRoot()
    {
        // Loads the reason list; the progress bar shows while the call is in flight and the button
        // comes back whether it succeeds or fails.
        addDisposable(ApiUtils.getAccountService().getDeactivationReasons()
                .b(Schedulers.b())
                .a(AndroidSchedulers.mainThread())
                .a{ showOverlayNow() }
                .c{ hideProgressBar() }
                .b{ hideProgressBar() }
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
        // Both -1 and 200 count as success here; any other code offers a Retry that repeats the
        // whole load.
        if(it.errCode == -1 || it.errCode == 200)
        {
            // A null data list is shown as an empty list rather than left unchanged.
            reasonAdapter.setReasons(it.data ?: listOf())
            reasonAdapter.notifyDataSetChanged()
        }
        else
        {
            showSnackbarWithActionDuration(it.errMsg, "Retry", 0, View.OnClickListener { getDecorRoot() })
        }
    }

    private fun confirmDeactivate()
    {
        // Stays empty unless the "other" reason is selected, so the request then carries an empty
        // string.
        var text = ""
        // At least one reason must be selected before the confirmation dialog opens.
        if(reasonAdapter.getSelectedCount() == 0)
        {
            showIndefiniteSnackbar("Please select one reason.")
            return
        }
        if(reasonAdapter.hasOtherSelected())
        {
            // A null edit text gives the string "null" here, which is not blank and so passes the
            // check.
            text = reasonAdapter.getOtherEditText()?.text.toString().trim()
            if(text.isBlank())
            {
                reasonAdapter.getOtherErrorView()?.visibility = (View.VISIBLE)
                return
            }
            // Hides an error left over from an earlier failed attempt once valid text is entered.
            reasonAdapter.getOtherErrorView()?.visibility = (View.GONE)
        }
        val dialogFragment = CommonDialogFragment.newInstance("CONFIRM", "CANCEL", message = "Are you sure you want to Deactivate Your Account?")
        dialogFragment.positiveCallback = {
            dialogFragment.dismiss()
            deactivateAccount(text)
        }
        dialogFragment.negativeCallback = {
            dialogFragment.dismiss()
        }
        dialogFragment.show(supportFragmentManager, "Deactivate")
    }
    private fun deactivateAccount(other: String)
    {
        // The third argument is the number of selected reasons, not which ones they are.
        addDisposable(ApiUtils.getAccountService()
                .deactivateAccount(SharedPrefs.getString(this, "email"),0, reasonAdapter.getSelectedCount(), other)
                .b(Schedulers.b())
                .a(AndroidSchedulers.mainThread())
                .a{ showOverlayNow() }
                .c{ hideProgressBar() }
                .b{ hideProgressBar() }
                .subscribeWithResponse { handleDeactivateResponseData(it) })
    }

    private fun handleDeactivateResponseData(response: BaseResponse<InfoResponse>)
    {
        // Same success rule as the reason list: -1 or 200.
        if(response.errCode == 200 || response.errCode == -1)
        {
            showToastOnUiThread(message = response.data?.message, duration = Toast.LENGTH_LONG)
            val context : Context = this@DeActiveActivity
            // The status is stored as 0 before logout so it is saved before the session ends.
            SharedPrefs.setInt(context, "preference_account_activation_status", 0)
            SessionManager.provider.getSession(context).logout()
        }
        else
        {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

}
