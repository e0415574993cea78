/*
 * Shows keyword analytics in one of two modes chosen by the "flag" intent extra: mode 0 is a
 * price-slab view with four summary cards hidden, and any other value gives the full hashtag
 * analysis. onCreate sets the layout and mode, then getDecorRoot requests the analytics once,
 * showing progress on subscribe and hiding it when the request errors or emits. A response with
 * errCode 200 fills the price, traded, sold and current-slab texts and the slab list. Any other
 * code shows errMsg in an indefinite snackbar.
 */
package com.selvotec.android.Activity.Hashtag

import com.selvotec.android.ViewIds
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Adapter.SlabAdapter2
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.HashTagAnalysisModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class HashtagAnalytics : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_analytics_hashtag)
        setupToolbar()
        configureActionBar()
        //get mode
        val i = intent
        // A missing extra defaults to 1, so the full analysis is shown unless a caller passes 0
        // explicitly.
        val flag = i.getIntExtra("flag", 1)
        configureMode(flag)
        getDecorRoot()
    }

    private fun configureMode(mode: Int) {
        if (mode == 0) {
            title = "Price Slab"
            findViewById<CardView>(ViewIds.Id.cv_current_price).visibility = GONE
            findViewById<CardView>(ViewIds.Id.cv_hashtag_tagged).visibility = GONE
            findViewById<CardView>(ViewIds.Id.cv_hashtag_sold).visibility = GONE
            findViewById<CardView>(ViewIds.Id.cv_hashtag_owners).visibility = GONE
        } else {
            title = "Hashtag Analysis"
            findViewById<CardView>(ViewIds.Id.cv_current_price).visibility = VISIBLE
            findViewById<CardView>(ViewIds.Id.cv_hashtag_tagged).visibility = VISIBLE
            findViewById<CardView>(ViewIds.Id.cv_hashtag_sold).visibility = VISIBLE
            findViewById<CardView>(ViewIds.Id.cv_hashtag_owners).visibility = VISIBLE
        }
    }


    private fun getDecorRoot() {

        val singleResponse = ApiUtils.getTradeService().getKeywordAnalytics()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgress() }
            .doOnError {
                hideProgress2()

            }
            .doOnNext {
                hideProgress2()
            }


        // The subscription goes to addDisposable; displayAnalytics receives the response passed on
        // by subscribeWithResponse and checks errCode itself.
        addDisposable(singleResponse.subscribeWithResponse {
            displayAnalytics(it)
        })
    }


    @SuppressLint("SetTextI18n")
    private fun displayAnalytics(it: BaseResponse<HashTagAnalysisModel>) {

        // Any code other than 200 goes to the snackbar branch and leaves the views as laid out.
        if (it.errCode == 200) { //successful
            findViewById<TextView>(ViewIds.Id.tv_current_price).text =
                it.data?.let { data -> formatNumberTwoToFourDecimals(data.current_slab_price) }
            findViewById<TextView>(ViewIds.Id.tv_hashtag_traded).text =
                it.data?.let { data -> formatNumberTwoToFourDecimals(data.hashtag_trade) }
            findViewById<TextView>(ViewIds.Id.tv_hashtag_sold).text =
                it.data?.let { data -> formatNumberTwoToFourDecimals(data.hashtag_sold) }
            // Builds the current slab range by joining the formatted start_limit and end_limit,
            // each converted to Double, with " - ".
            findViewById<TextView>(ViewIds.Id.tv_current_slab).text =
                it.data?.current_slab?.let { slab -> formatNumberTwoToFourDecimals(slab.start_limit.toDouble()) } +
                        " " + "- " + it.data?.current_slab?.let { slab -> formatNumberTwoToFourDecimals(slab.end_limit.toDouble()) }

            val rv_details = findViewById<RecyclerView>(ViewIds.Id.rv_details)
            if (rv_details != null) {
                rv_details.layoutManager = LinearLayoutManager(this@HashtagAnalytics)
            }
            findViewById<RecyclerView>(ViewIds.Id.rv_details)?.setHasFixedSize(true)
            // The slab list gets an adapter only when data and its current_slab are present, and
            // SlabAdapter2 receives the current slab's start_limit alongside hashtag_slabs.
            // Otherwise any previous adapter is cleared.
            findViewById<RecyclerView>(ViewIds.Id.rv_details).adapter =
                if (it.data != null && it.data?.current_slab != null) SlabAdapter2(
                    this,
                    it.data?.current_slab!!.start_limit,
                    it.data?.hashtag_slabs
                ) else null
        } else
            showIndefiniteSnackbar(it.errMsg)
    }
}
