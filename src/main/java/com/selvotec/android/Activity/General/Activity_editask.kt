/*
 * Lets the user change or delete the ask price of the post named by the "post_id" intent extra.
 * onCreate sets up the toolbar, both buttons and a live price conversion of the typed amount, then
 * loads the post's current ask and highest bid from the trade service and fills the screen. Set
 * Ask sends the typed amount, and Delete sends "0" after a confirmation dialog; both go through
 * the same update request and first move the shared progress bar over the tapped button. An
 * errCode of 201 closes the screen with RESULT_OK, and any other code shows the server message in
 * a snackbar.
 */
package com.selvotec.android.Activity.General

import com.selvotec.android.ViewIds.Id
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidEditAskRequest
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.EditAskModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.formatNumberTwoDecimals
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class Activity_editask : BaseActivity(), View.OnClickListener {

    /**
     * Read once in getDecorRoot and sent as post_id in every update request; it stays empty when
     * the extra is absent.
     */
    private var postId = ""

    private var priceText = ""
    private var statusText = ""
    /**
     * Chooses which button updateButtonLayout anchors the progress bar over; it does not change
     * what is sent.
     */
    enum class Action {
        SetAsk,
        Delete
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editask)
        // Listeners and the conversion watcher are wired before the fetch, so they already exist
        // when bindPost fills the edit field.
        showOverlayNow()
        getDecorRoot()
    }
    private fun getDecorRoot(){
        postId = intent.getStringExtra("post_id") ?: ""
        fetchPost(postId)
    }

    private fun fetchPost(postId: String) {
        // Progress is shown on subscribe and hidden on the first emission or on error, so it never
        // stays up after the call ends.
        val single = ApiUtils.getTradeService().getEditAskPrice(postId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnNext { hideProgress2() }
            .doOnError { hideProgress2() }

        addDisposable(subscribeWithResponse(single) { response ->
            if (response.errCode != 200) {
                showIndefiniteSnackbar(response.errMsg)
            } else {
                bindPost(response.data)
            }
        })
    }

    /**
     * post may be null; the string templates then render the text "null" in both labels.
     */
    private fun bindPost(post: BidReceivedModel.Post?) {
        findViewById<TextView>(Id.textAskBid).text =
            "Ask Price: ${post?.ask_price} ${getString(R.string.itd)}"
        findViewById<TextView>(Id.textCurrentBid).text =
            "Current Bid: ${post?.highest_bid} ${getString(R.string.itd)}"
        // Prefills the input with the current ask, formatted by formatNumberTwoDecimals, so Set
        // Ask can resubmit it unchanged.
        findViewById<EditText>(Id.edt_setAsk).setText(formatNumberTwoDecimals(post?.ask_price))
    }

    private fun showOverlayNow() {
        setupToolbar()

        setTitle("Edit Ask")
        toolbar.setNavigationOnClickListener { onBackPressed() }
        findViewById<Button>(Id.btn_setAsk).setOnClickListener(this)
        findViewById<Button>(Id.btn_deletebid).setOnClickListener(this)
        // Shows the conversion of "0.0" until the edit field emits its first value.
        findViewById<TextView>(Id.amountconverted).text = PriceConversion.convert(this, "0.0")

        // Each value emitted for the edit field is converted again, and a null value is converted
        // as an empty string.
        addDisposable(
            SearchObservables
                .observeEditText(findViewById(Id.edt_setAsk))
                .subscribe {
                    findViewById<TextView>(Id.amountconverted)
                        .text = PriceConversion.convert(this, it ?: "")
                }
        )
    }


    private fun submitEdit(amount: String, action: Action) {
        // Anchoring runs before the request is built, so the progress bar appears over the button
        // that was tapped.
        updateButtonLayout(action)
        val request = BidEditAskRequest(post_id = postId, ask_price = amount)

        val single = ApiUtils.getTradeService().updateAskPrice(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressView() }
            .doOnError { hideProgressView() }
            .doOnNext { hideProgressView() }

        // Both Set Ask and Delete responses end in handleEditResponse.
        subscribeWithResponse(single) { handleEditResponse(it) }
    }

    /**
     * Both buttons become INVISIBLE, so neither takes clicks while a request is running;
     * hideProgressView restores both.
     */
    private fun showProgressView() {
        findViewById<Button>(Id.btn_setAsk).visibility = View.INVISIBLE
        findViewById<ProgressBar>(Id.pbSetAsk).visibility = View.VISIBLE
        findViewById<Button>(Id.btn_deletebid).visibility = View.INVISIBLE
    }

    private fun hideProgressView() {
        findViewById<Button>(Id.btn_setAsk).visibility = View.VISIBLE
        findViewById<ProgressBar>(Id.pbSetAsk).visibility = View.INVISIBLE
        findViewById<Button>(Id.btn_deletebid).visibility = View.VISIBLE
    }

    private fun handleEditResponse(response: BaseResponse<EditAskModel>) {
        if (response.errCode == 201) {
            // The activity's own launch intent is returned with "success" set to true.
            setResult(RESULT_OK, intent.putExtra("success", true))
            finish()
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }
    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_setAsk -> {
                // Trimming here only decides whether the field is empty. The untrimmed text is
                // what gets sent, so "  12.5 " passes the check and goes out with its spaces.
                val text = findViewById<EditText>(Id.edt_setAsk).text.toString().trim { it <= ' ' }
                if (text.isEmpty()) {
                    Toast.makeText(this, R.string.error_field_mandatory, Toast.LENGTH_SHORT).show()
                } else {
                    submitEdit(findViewById<EditText>(Id.edt_setAsk).text.toString(), Action.SetAsk)
                }
            }
            R.id.btn_deletebid -> {
                // Delete sends nothing until the dialog's positive button is pressed.
                confirmDelete()
            }
        }
    }

    // Anchors the progress bar to the button whose request is running
    private fun updateButtonLayout(action: Action) {
        // Both branches constrain all four sides of the progress bar to the chosen button, which
        // centers it over that button. requestLayout then applies the new constraints.
        when (action) {
            Action.SetAsk -> {
                val params = findViewById<ProgressBar>(Id.pbSetAsk).layoutParams as ConstraintLayout.LayoutParams
                params.startToStart = findViewById<Button>(R.id.btn_setAsk).id
                params.topToTop = findViewById<Button>(R.id.btn_setAsk).id
                params.bottomToBottom = findViewById<Button>(R.id.btn_setAsk).id
                params.endToEnd = findViewById<Button>(R.id.btn_setAsk).id
                findViewById<ProgressBar>(Id.pbSetAsk).requestLayout()
            }

            Action.Delete -> {
                val params = findViewById<ProgressBar>(Id.pbSetAsk).layoutParams as ConstraintLayout.LayoutParams
                params.startToStart = findViewById<Button>(R.id.btn_deletebid).id
                params.topToTop = findViewById<Button>(R.id.btn_deletebid).id
                params.bottomToBottom = findViewById<Button>(R.id.btn_deletebid).id
                params.endToEnd = findViewById<Button>(R.id.btn_deletebid).id
                findViewById<ProgressBar>(Id.pbSetAsk).requestLayout()
            }

            else -> {}
        }
    }
    private fun confirmDelete() {
        val dialog = CommonDialogFragment.newInstance(
            "Confirm",
            "Cancel",
            description = resources.getString(R.string.suredelete)
        )

        // The dialog is dismissed before the request starts. "0" is sent as the ask price with the
        // Delete anchoring.
        dialog.setPositiveCallback {
            dialog.dismiss()
            submitEdit("0", Action.Delete)
        }

        dialog.setNegativeCallback {
            dialog.dismiss()
        }

        dialog.show(supportFragmentManager, "deletedialog")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button finishes the activity, but the return value still comes from the
        // superclass.
        if (item.itemId == android.R.id.home) {
            finish()  // Close the activity
        }
        return super.onOptionsItemSelected(item)
    }

}
