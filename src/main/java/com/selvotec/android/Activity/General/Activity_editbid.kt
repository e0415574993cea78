/*
 * Loads the user's current bid on a post, lets them change or withdraw it, and recomputes the fee
 * and net total live as the amount is typed. The flow is onCreate → decorRoot, which reads the
 * post id, → fetchBid → renderPost, which fills the fields → showOverlayNow, which wires the
 * buttons and the text observer. Placing a bid checks for a non-blank entry, then calls submitBid.
 * Deleting asks for confirmation first, then sends amount "0" through the same placeBid call.
 * postId is set once in decorRoot and read again by submitBid when the request is built.
 */
package com.selvotec.android.Activity.General

import com.selvotec.android.ViewIds.Id
import android.app.Activity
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
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.BidSendModel
import com.selvotec.android.Model.PlaceBidModel
import com.selvotec.android.Model.PlaceBidRequest
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.PriceConversion
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.formatNumberTwoDecimals
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers


class Activity_editbid : BaseActivity(),View.OnClickListener {


    /**
     * Shared between decorRoot and submitBid. After onCreate it holds the intent extra or "0",
     * never the empty initial value.
     */
    private var postId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editbid)
        setupToolbar()
        title = "Edit Bid"
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }

        decorRoot()
    }

    private fun decorRoot() {

        // A missing extra becomes "0", and that id is still sent to the server.
        postId = intent.getStringExtra("post_id") ?: "0"

        fetchBid(postId)
    }

    private fun fetchBid(postId: String) {
        // Uses the screen-wide showProgress/hideProgress2 for the load, unlike the button-level
        // showProgress2/hideProgress4 used when submitting.
        val call = ApiUtils.getTradeService().getEditBid(postId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { this.showProgress() }
            .doOnNext { this.hideProgress2() }
            .doOnError { this.hideProgress2() }
        addDisposable(subscribeWithResponse(call) { response ->
            if (response.errCode != 200) {
                // On any code other than 200 the fields stay blank, and neither button gets a
                // click listener, because showOverlayNow is reached only through renderPost.
                showIndefiniteSnackbar(response.errMsg)
            } else {
                renderPost(response.data)
            }
        })
    }

    private fun renderPost(post: BidSendModel.Post?) {
        // If post is null, the string template prints "null" in these labels.
        findViewById<TextView>(Id.txt_my_bid).text = "My Bid: ${post?.my_bid} ${getString(R.string.itd)}"


        findViewById<TextView>(Id.txthighestBid).text = "Current Bid: ${post?.highest_bid} ${getString(R.string.itd)}"
        findViewById<EditText>(Id.edt_editbid).setText(formatNumberTwoDecimals(post?.my_bid?.toDouble()))

        // Buttons and the amount observer are wired only after the bid has loaded and the field
        // has been prefilled.
        showOverlayNow()

    }

    private fun showOverlayNow() {
        findViewById<Button>(Id.btn_placebid).setOnClickListener(this@Activity_editbid)
        findViewById<Button>(Id.btn_deletebid).setOnClickListener(this@Activity_editbid)
        findViewById<TextView>(R.id.amountconverted).text = PriceConversion.convert(this@Activity_editbid, "0.0")
        findViewById<TextView>(R.id.amountconverted_net).text = "i.e " + PriceConversion.convert(this@Activity_editbid, "0.0")

        addDisposable(SearchObservables.observeEditText(findViewById(Id.edt_editbid))
            .subscribe { it: String? ->
                findViewById<TextView>(Id.textbidamount).text = "Bid amount: ${(it ?: "")} ${getString(R.string.itd)}"
                // The converted label under the field reflects the raw amount typed, while
                // amountconverted_net below reflects the total including the fee.
                findViewById<TextView>(R.id.amountconverted).text = PriceConversion.convert(this@Activity_editbid, (it ?: ""))
                val amount: Double = if ((it ?: "").isEmpty() || (it ?: "") == ".") { 0.0 } else { (it ?: "").toDouble() }

                // The stored "fee" value is a percentage. For example, with fee "2.5" and amount
                // 100, fee = 2.5 / 100 * 100 = 2.5, and total = 102.5.
                val fee: Double = AppPreferences.getEncryptedString(this@Activity_editbid, "fee").toDouble() / 100 * amount
                val total: Double = amount + fee

                val convertedAmount = PriceConversion.convert(this@Activity_editbid, total.toString())

                findViewById<TextView>(Id.textfees).text = "Fees: ${fee.formatNumberTwoToFourDecimals()} ${getString(R.string.itd)}"
                findViewById<TextView>(Id.nettxt).text = "Net payable amount is ${total.formatNumberTwoToFourDecimals()} ${getString(R.string.itd)}"
                findViewById<TextView>(Id.amountconverted_net).text = "i.e $convertedAmount"
            }
        )
    }



    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // finish runs after the default back handling.
        finish()
    }


    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_placebid -> {
                val text = findViewById<EditText>(Id.edt_editbid).text.toString()
                // strip characters <= ' ' from both ends to check for an empty entry
                var first = 0
                // This loop advances first past leading characters at or below ' ', then once a
                // visible character is found, moves last back past trailing ones. For "  5 ",
                // first = 2 and last = 2, giving "5". For "   ", first reaches 3 and last is 2, so
                // subSequence(3, 3) is empty.
                var last = text.length - 1
                var startFound = false

                while (first <= last) {
                    val c = text[if (startFound) last else first]
                    val match = (c <= ' ')
                    if (!startFound) {
                        if (!match) startFound = true else first++
                    } else {
                        if (!match) break
                        last--
                    }
                }

                val trimmed: CharSequence = text.subSequence(first, last + 1)
                val trimmed2 = trimmed.toString()

                if(!trimmed2.isEmpty()){

                    // The field is read again and trimmed with Kotlin's trim. The amount is sent
                    // as text with no numeric check here.
                    val amount =findViewById<EditText>(Id.edt_editbid).text.toString()
                    submitBid(amount.trim(), BidAction.Place)

                }
                else{
                    Toast.makeText(this@Activity_editbid, R.string.error_field_mandatory, Toast.LENGTH_SHORT).show()

                }

            }

            R.id.btn_deletebid -> {
                showDeleteConfirmation()
            }

        }
    }

    private fun showDeleteConfirmation() {
        val dialog = CommonDialogFragment.newInstance("Confirm", "Cancel", description = resources.getString(R.string.suredelete))
        // Withdrawal is expressed as a bid of "0" on the same endpoint. Only BidAction changes,
        // and that affects just where the progress bar appears.
        dialog.setPositiveCallback { dialog.dismiss();submitBid("0", BidAction.Delete) }
        dialog.setNegativeCallback { dialog.dismiss() }
        dialog.show(supportFragmentManager, "deletedialog")
    }

    private fun showProgress2() {
        // Both buttons are hidden while the request runs, so neither can be tapped. hideProgress4
        // restores them on the first emission or on an error.
        findViewById<Button>(Id.btn_placebid).visibility = View.INVISIBLE
        findViewById<ProgressBar>(Id.pbPlaceBid).visibility = View.VISIBLE
        findViewById<Button>(Id.btn_deletebid).visibility = View.INVISIBLE
    }
    private fun hideProgress4() {
        findViewById<Button>(Id.btn_placebid).visibility = View.VISIBLE
        findViewById<ProgressBar>(Id.pbPlaceBid).visibility = View.INVISIBLE
        findViewById<Button>(Id.btn_deletebid).visibility = View.VISIBLE

    }

    private fun submitBid(amount: String, action: BidAction) {
        // The progress bar has to be re-anchored before subscribing, because doOnSubscribe shows
        // it immediately.
        updateButtonLayout(action)

        val request = PlaceBidRequest(postId, amount)
        val call = ApiUtils.getTradeService()
            .placeBid(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress2() }
            .doOnNext { hideProgress4() }
            .doOnError { hideProgress4() }

        addDisposable(subscribeWithResponse(call) { response ->
            if (response.errCode == 201) {
                val creditViewModel = (application as SelvotecApplication).getCreditViewModel(this)
                // Pushes the new available and approximate balances from the response into the
                // application's credit view model before closing.
                creditViewModel?.AvailableBalance?.setValue(PlaceBidModel.original.BidPlaced(response.data?.data?.original?.total_available_balance!!, response.data?.data?.original?.approximate_balance!!))
                // The caller receives RESULT_OK, and the same intent carries "success" = true.
                setResult(Activity.RESULT_OK, intent.putExtra("success", true))
                finish()
            } else {
                showIndefiniteSnackbar(response.errMsg)
            }
        })
    }

    private fun updateButtonLayout(action: BidAction) {
        when (action) {
            BidAction.Place -> {
                // The single progress bar is constrained on all four sides to the tapped button.
                // This centres it over that button, which showProgress2 has just made invisible.
                val params = findViewById<ProgressBar>(Id.pbPlaceBid).layoutParams as ConstraintLayout.LayoutParams
                params.startToStart = findViewById<Button>(R.id.btn_placebid).id
                params.topToTop = findViewById<Button>(R.id.btn_placebid).id
                params.bottomToBottom = findViewById<Button>(R.id.btn_placebid).id
                params.endToEnd = findViewById<Button>(R.id.btn_placebid).id
                findViewById<ProgressBar>(Id.pbPlaceBid).requestLayout()
            }
            BidAction.Delete -> {
                val params = findViewById<ProgressBar>(Id.pbPlaceBid).layoutParams as ConstraintLayout.LayoutParams
                params.startToStart = findViewById<Button>(R.id.btn_deletebid).id
                params.topToTop = findViewById<Button>(R.id.btn_deletebid).id
                params.bottomToBottom = findViewById<Button>(R.id.btn_deletebid).id
                params.endToEnd = findViewById<Button>(R.id.btn_deletebid).id
                findViewById<ProgressBar>(Id.pbPlaceBid).requestLayout()
            }
        }
    }

    internal enum class BidAction {
        /**
         * Controls only the placement of the progress bar. The request payload differs only by the
         * amount each caller passes.
         */
        Place, Delete
    }

}
