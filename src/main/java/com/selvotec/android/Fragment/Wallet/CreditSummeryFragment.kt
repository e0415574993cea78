/*
 * Shows a wallet credit summary and a countdown to the next burn. On create and on each
 * pull-to-refresh, reloadSummary fetches activity credits from the wallet service on an io thread
 * and passes the result to bindSummary on the main thread. When errCode is 200, bindSummary fills
 * the text fields and slab list and hands next_burn_in to startBurnCountdown; any other code shows
 * a snackbar with errMsg. burnTimer is shared by startBurnCountdown and onDestroy, which cancels
 * it so no ticks reach the views after the screen is gone.
 */
package com.selvotec.android.Fragment.Wallet

import android.os.Bundle
import android.os.CountDownTimer

import androidx.recyclerview.widget.LinearLayoutManager

import com.selvotec.android.Adapter.SlabAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.WalletSummaryResponse
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.formatNumberTwoDecimals
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_credit_summery.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

import retrofit2.Response

class CreditSummeryFragment : BaseActivity() {
    private var walletSummary: WalletSummaryResponse? = null
    private var nextBurnTime: Long = 0
    /**
     * Holds the one running countdown, so a refresh or onDestroy can cancel it before it is
     * replaced.
     */
    var burnTimer: CountDownTimer? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_credit_summery)
        img_back.setOnClickListener {
            finish()
        }
        swp_credit_summary.setOnRefreshListener {
            reloadSummary()
        }
        reloadSummary()
    }

    override fun onDestroy() {
        burnTimer?.cancel()
        burnTimer = null
        super.onDestroy()
    }

    /**
     * Each call starts a new request, so a pull-to-refresh fetches the data again and binds the
     * latest result.
     */
    private fun reloadSummary() {
        val d = ApiUtils.getWalletService().getActivityCredits()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {
                    showProgress()
                    // The swipe spinner is cleared as soon as the request starts, so the progress
                    // view is the only loading indicator.
                    swp_credit_summary.isRefreshing = false
                })
                .doOnError(Consumer<Throwable> {
                    // Progress is hidden on both error and success, so a failed request does not
                    // leave the screen blocked.
                    hideProgress2()
                })
                .doOnNext(Consumer<Response<WalletSummaryResponse>> {
                    hideProgress2()
                })

        // Registering the subscription with addDisposable ties it to the activity's disposables,
        // and each delivered response is passed to bindSummary.
        addDisposable(subscribeWithResponse(d) {
            bindSummary(it)
        })
    }

    private fun bindSummary(response: BaseResponse<WalletSummaryResponse>) {
        if (response.errCode == 200) {
            txt_credit_earned.text = response.data?.credits_earned?.let { formatNumberTwoDecimals(it) }
            txt_itd_avl.text = response.data?.predicted_earning?.available_itd?.let { formatNumberTwoDecimals(it) }
            txt_exp_crd.text = response.data?.predicted_earning?.likes_distributed?.let { formatNumberTwoDecimals(it) }
            txt_itd_per_crd.text = response.data?.predicted_earning?.itd_per_credit?.let { formatNumberTwoDecimals(it) }
            txt_reg_users.text = response.data?.registered_users?.let { formatNumberTwoDecimals(it) }
            txt_avl_itd.text = "${response.data?.available_itd?.let { formatNumberTwoDecimals(it) }} ITD"
            txt_dist_itd.text = "${response.data?.distributed_itd?.let { formatNumberTwoDecimals(it) }} ITD"
            walletSummary = response.data
            rv_slabs?.layoutManager = LinearLayoutManager(this)
            rv_slabs?.setHasFixedSize(true)
            // If current_slab is null, the let yields null and the list is left with no adapter.
            rv_slabs.adapter = response.data?.current_slab?.let { SlabAdapter(this, it, response.data?.distribution_slabs) }

            txt_sent.text = walletSummary?.earnings?.sent?.total?.let { formatNumberTwoDecimals(it) }
            txt_received.text = walletSummary?.earnings?.received?.total?.let { formatNumberTwoDecimals(it) }
            txt_hashtags.text = walletSummary?.earnings?.hashtag?.total?.let { formatNumberTwoDecimals(it) }

            // The countdown starts or restarts only when the response carries next_burn_in.
            response.data?.predicted_earning?.next_burn_in?.let { startBurnCountdown(it) }

        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    /**
     * next_burn_in is read as epoch seconds. For example, if it is 90 seconds after the current
     * time, remain is 90000 ms and the first tick shows 00:01:30.
     */
    private fun startBurnCountdown(next_burn_in: Long) {

        // timeInMillis is epoch milliseconds whatever the zone, so the subtraction compares like
        // with like.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        val curTime = calendar.timeInMillis
        val remain = next_burn_in * 1000 - curTime

        // A refresh replaces the running countdown instead of starting a second one.
        burnTimer?.cancel()
        burnTimer = object : CountDownTimer(remain, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // The remaining milliseconds are formatted as a UTC time of day, so HH wraps after
                // 24 hours. For example, 25 hours left shows as 01:00:00.
                val simpleDateFormat = SimpleDateFormat("HH:mm:ss")
                simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
                txt_next_burn?.text = simpleDateFormat.format(millisUntilFinished)
            }

            override fun onFinish() {

            }
        }.start()
    }
}
