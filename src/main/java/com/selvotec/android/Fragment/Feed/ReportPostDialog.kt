/*
 * Shows a dialog for reporting a post. When the dialog starts, it fetches report reasons into a
 * ReasonAdapter list. The positive button sends the selected reason id and the typed text for the
 * post id taken from the "post_id" argument. Both requests run on the io scheduler, deliver on the
 * main thread and show a progress bar, which also blocks cancelling while a request is pending. A
 * 200 or 201 reply to the report calls callback with 1 and closes the dialog; other replies show
 * the server message in a snackbar.
 */
package com.selvotec.android.Fragment.Feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Adapter.ReasonAdapter
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_report_post_dialog.*

class ReportPostDialog: DialogFragment() {

    // Holds both request subscriptions and is disposed in onDetach, so replies that arrive after
    // the dialog leaves its activity are dropped.
    private val disposables: CompositeDisposable = CompositeDisposable()
    lateinit var postId: String
    // Called only with 1, and only after a successful report; if it is null, nobody is told.
    var callback: ((type: Int) -> Unit)? = null
    val adapter = ReasonAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        requireDialog().setTitle("REPORT")
        requireDialog().window?.setBackgroundDrawable(ContextCompat.getDrawable(activity!!, R.drawable.dialog_inset))

        return inflater.inflate(R.layout.fragment_report_post_dialog, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing argument gives an empty id instead of a crash, so postId is set before either
        // button can be pressed.
        postId = arguments?.getString("post_id") ?: ""
        rvExtraReasons.adapter = adapter
        rvExtraReasons.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        loadReportReasons()
        txtPositive.setOnClickListener {
            submitReport()
        }

        txtNegative.setOnClickListener {
            dismiss()
        }


    }

    private fun submitReport() {
        val reason = adapter.reasonEditText?.text.toString().trim()
        val reasonARR = adapter.selectedReasonId
        val ob2 = ApiUtils.getAPIService(activity).reportPost(
            postId, reasonARR, reason
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer { showProgressBar() })
            .doOnSuccess(Consumer { hideProgressBar() })
            .doOnError(Consumer { hideProgressBar() })

        val d =
            ob2.subscribeWithResponse {
                // A 200 or 201 reply counts as success and takes its message from the response
                // data, or an empty string if there is none. Any other code uses errMsg.
                val message = when (it.errCode) {
                    in 200..201 -> {
                        callback?.invoke(1)
                        dismiss()
                        it.data?.message ?: ""

                    }

                    else -> {
                        it.errMsg
                    }
                }
                // The snackbar needs a BaseActivity host; with any other host the message is not
                // shown.
                if (activity is BaseActivity) {
                    (activity as BaseActivity).showIndefiniteSnackbar(message)
                }

            }


        disposables.add(d)


    }


    private fun loadReportReasons() {
        val ob2 = ApiUtils.getAPIService(activity).getReportReasons()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(Consumer { showProgressBar() })
            .doOnSuccess(Consumer { hideProgressBar() })
            .doOnError(Consumer { hideProgressBar() })

        val d =
            ob2.subscribeWithResponse {
                // This call accepts only exactly 200, not 201 as the report does. A null list
                // becomes an empty one, so the adapter is cleared instead of failing.
                if (it.errCode == 200) {
                    adapter.deactivationReasons = (it.data?.data ?: listOf()).toMutableList()
                    adapter.notifyDataSetChanged()
                } else {
                    if (activity is BaseActivity) {
                        (activity as BaseActivity).showIndefiniteSnackbar(
                            it.errMsg
                        )
                    }
                }

            }


        disposables.add(d)


    }

    override fun onDetach() {
        super.onDetach()
        disposables.dispose()
    }

    private fun hideProgressBar() {
        // Lets the dialog be cancelled again once the request has finished, whether it succeeded
        // or failed.
        isCancelable = true
        pbLoading.visibility = View.GONE
    }

    private fun showProgressBar() {
        // Turning off cancelling while a request is pending stops back presses or outside taps
        // from closing the dialog mid-request.
        isCancelable = false
        pbLoading.visibility = View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
