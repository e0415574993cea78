/*
 * Shows a paged list of wallet requests of one RequestType and lets the user approve, reject or
 * cancel a request through confirmation dialogs before the action is sent to the wallet service.
 * The type comes from the arguments that newInstance builds. The currency, ITD or USDC, follows
 * the shared credit view model's ITDWallet value, and every change of it reloads page one.
 * loadPage, resetList and hideLoadingProgress all read the adapter's page counter: page 1 clears
 * the list and shows the refresh spinner, while later pages add a loading footer that is removed
 * when the response arrives.
 */
package com.selvotec.android.Fragment.Wallet

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.JsonObject
import com.selvotec.android.Adapter.WalletRequestAdapter
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Model.Events
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.RequestITDAction
import com.selvotec.android.Model.RequestStatus
import com.selvotec.android.Model.RequestType
import com.selvotec.android.Model.WalletRequest
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_wallet_request_child.*
import kotlinx.android.synthetic.main.lay_comment_edittext.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletRequestFragment : BaseFragment() {

    /**
     * Read from the arguments in onActivityCreated, and it must be set before loadPage sends its
     * name as the list "type".
     */
    lateinit var requestType: RequestType
    lateinit var walletRequestSentAdapter: WalletRequestAdapter
    var actionCallback: ((WalletRequest) -> Unit)? = null
    /**
     * Sent with every list and action request and shown in the payable dialog; the ITDWallet
     * observer replaces it.
     */
    var currencyCode = "ITD"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_wallet_request_child, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The non-null cast throws if the arguments have no "type" entry, so the fragment must be
        // created through newInstance.
        requestType = arguments?.getSerializable("type") as RequestType

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        // The adapter gets two callbacks: row actions open showActionDialog, and page requests
        // call loadPage with the page number the adapter asks for.
        walletRequestSentAdapter = WalletRequestAdapter(requestType, { walletTransaction: WalletRequest, requestITDAction: RequestITDAction ->
            showActionDialog(walletTransaction, requestITDAction)
        }, recyclerView, { page: Int ->
            loadPage(page = page)
        })
        recyclerView.adapter = walletRequestSentAdapter

        // Pull to refresh uses loadPage's default, page 1.
        swTransactionList.setOnRefreshListener {
            loadPage()
        }

        (baseActivity.application as SelvotecApplication).getCreditViewModel(baseActivity)?.ITDWallet?.observe(viewLifecycleOwner, Observer { walletType ->
            currencyCode = if (walletType != 0) "USDC" else "ITD"
            // A nonzero wallet type picks USDC and zero picks ITD; the list is then reset and
            // requested again in the new currency.
            resetList()

            loadPage()
            // Lets the adapter show the currency that the rows were just requested in.
            walletRequestSentAdapter.updateCurrencyCode(currencyCode)
        })
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registration here and removal in onDetach limit onRequestApproved to the time the
        // fragment is attached.
        EventBus.getDefault().register(this)
    }

    override fun onDetach() {
        super.onDetach()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread; any WalletRequest posted on the default bus is handed to the
     * adapter's updateRequest.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRequestApproved(request: WalletRequest) {
        walletRequestSentAdapter.updateRequest(request)
    }

    /**
     * Approve passes two dialogs, a confirmation and then the total payable, before it sends.
     * Cancel sends after one confirmation. Reject adds a comment field and sends its text.
     */
    private fun showActionDialog(walletRequest: WalletRequest, action: RequestITDAction) {
        when (action) {
            RequestITDAction.approve -> {
                CommonDialogFragment.newInstance(positive = "CONFIRM", negative = "CANCEL", description = "Are you sure you want to Accept this Request?").apply {
                    setPositiveCallback {
                        dismiss()

                        showTotalPayableDialog(walletRequest, action)
                    }
                    setNegativeCallback {
                        dismiss()
                    }
                }.show(requireActivity().supportFragmentManager, "Approve")
            }
            RequestITDAction.cancel -> {
                CommonDialogFragment.newInstance(positive = "CONFIRM", negative = "CANCEL", description = "Are you sure you want to Delete this Request?").apply {
                    setPositiveCallback {
                        dismiss()

                        sendAction(walletRequest, action)
                    }
                    setNegativeCallback {
                        dismiss()
                    }
                }.show(requireActivity().supportFragmentManager, "Delete")
            }
            RequestITDAction.reject -> {
                CommonDialogFragment.newInstance(positive = "CONFIRM", negative = "CANCEL", resView = R.layout.lay_comment_edittext, description = "Are you sure you want to Reject this Request?").apply {
                    setPositiveCallback {
                        // Resolved against the dialog, whose resView layout holds the comment
                        // field, and read before dismiss() is called.
                        val comment = etAddReason
                        sendAction(walletRequest, action, comment.text.toString())
                        dismiss()
                    }
                    setNegativeCallback {
                        dismiss()
                    }
                }.show(requireActivity().supportFragmentManager, "Reject")
            }
        }
    }

    private fun showTotalPayableDialog(walletRequest: WalletRequest, action: RequestITDAction) {
        // The total is amount plus sender_fees, so amount 10 with fees 0.5 shows 10.5 and fees 0.5
        // in the current currency; a null amount gives a null total.
        CommonDialogFragment.newInstance(positive = "CONFIRM", negative = "CANCEL", description = "Total Payable amount: ${formatNumberTwoToFourDecimals(walletRequest.amount?.plus(walletRequest.sender_fees))} $currencyCode\nFees: ${formatNumberTwoToFourDecimals(walletRequest.sender_fees)} $currencyCode".trimMargin()).apply {
            setPositiveCallback {
                dismiss()

                sendAction(walletRequest, action)
            }
            setNegativeCallback {
                dismiss()
            }
        }.show(baseActivity.supportFragmentManager, "confirm")
    }

    /**
     * Called only after an approve succeeds.
     */
    fun showSuccessDialog() {
        CommonDialogFragment.newInstance(positive = "OK", resView = R.layout.dialog_success).apply {
            setPositiveCallback {
                dismiss()
            }
        }.show(requireActivity().supportFragmentManager, "")
    }

    private fun sendAction(walletRequest: WalletRequest, action: RequestITDAction, comment: String = "") {
        // Marks the row busy and redraws it before the network call; doOnNext and doOnError clear
        // the flag, and updateRequest redraws it at the end.
        walletRequest.isRequestActionInProgress = true
        walletRequestSentAdapter.notifyDataSetChanged()

        val params = JsonObject().also {
            // A missing id is sent as an empty string.
            it.addProperty("request_id", walletRequest.id ?: "")
            it.addProperty("comment", comment)
            it.addProperty("type", action.name)
            it.addProperty("currency_code", currencyCode)
        }
        addDisposable(ApiUtils.getWalletService().actionRequestItd(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    walletRequest.isRequestActionInProgress = true
                }
                .doOnNext {
                    walletRequest.isRequestActionInProgress = false
                }
                .doOnError {
                    walletRequest.isRequestActionInProgress = false
                }
                .subscribeWithResponse { screenResponse ->
                    showToast(screenResponse.data?.message ?: "", -1)
                    // The status changes only when data is present and errCode is 200: approve
                    // gives Completed, reject gives Rejected, cancel gives Cancelled, and any
                    // other action keeps the current status.
                    if (screenResponse.data != null) {
                        if (screenResponse.errCode == 200) {
                            walletRequest.Name = when (action) {
                                RequestITDAction.approve -> {
                                    RequestStatus.Completed
                                }
                                RequestITDAction.reject -> {
                                    RequestStatus.Rejected
                                }
                                RequestITDAction.cancel -> {
                                    RequestStatus.Cancelled
                                }
                                else -> {
                                    walletRequest.Name
                                }
                            }

                            if (action == RequestITDAction.approve) {
                                showSuccessDialog()
                            }
                        }
                    }
                    // The balance check and row update run whenever this block runs, whatever
                    // errCode was returned.
                    EventBus.getDefault().post(Events.CheckBalance(true))
                    walletRequestSentAdapter.updateRequest(walletRequest)
                })
    }

    //region API METHODS
    private fun loadPage(page: Int = 1, fromDate: String = "", toDate: String = "") {
        // Stored before the request so that resetList in doOnSubscribe and hideLoadingProgress see
        // the page being requested.
        walletRequestSentAdapter.page = page

        val toCalendar = Calendar.getInstance()

        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val endDate = toDate.ifEmpty {
            sdf.format(toCalendar.time)
        }

        val startDate = fromDate.ifEmpty {
            val fromCalendar = Calendar.getInstance()
            fromCalendar.time = toCalendar.time
            fromCalendar.add(Calendar.MONTH, -3)
            sdf.format(fromCalendar.time)
        }
        // Only type, page and currency are sent; the computed dates are not added.
        val params = JsonObject().also {
            it.addProperty("type", requestType.name)
            it.addProperty("page", page)
            it.addProperty("currency_code", currencyCode)
        }
        addDisposable(ApiUtils.getWalletService().getRequestList(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // On subscribe, page 1 clears the list and shows the spinner, and a later page
                    // adds the loading footer.
                    resetList()
                }
                .doOnNext {
                    hideLoadingProgress()
                }
                .doOnError {
                    hideLoadingProgress()
                }
                .subscribeWithResponse { activityResponse ->
                    (activityResponse.data ?: emptyList()).run {
                        // Each page is appended and the counter moves on: after page 1 loads, page
                        // becomes 2. An empty page sets isEndReached.
                        walletRequestSentAdapter.requests.addAll(this)
                        walletRequestSentAdapter.page += 1
                        walletRequestSentAdapter.isEndReached = this.isEmpty()
                    }
                    // The empty view shows only when no rows have loaded at all.
                    tvEmptyView?.visibility = if (walletRequestSentAdapter.requests.isEmpty()) View.VISIBLE else View.GONE
                })
    }

    private fun hideLoadingProgress() {
        swTransactionList.isRefreshing = false
        // doOnNext runs before the subscriber block increments page, so this check still sees the
        // requested page; only pages after the first have a footer to remove.
        if (walletRequestSentAdapter.page != 1) {
            walletRequestSentAdapter.removeLoadingFooter()
        }
    }

    private fun resetList() {
        tvEmptyView?.visibility = View.GONE
        // Page 1 replaces the whole list, so old rows are cleared and redrawn at once.
        if (walletRequestSentAdapter.page == 1) {
            swTransactionList.isRefreshing = true
            walletRequestSentAdapter.requests.clear()
            walletRequestSentAdapter.notifyDataSetChanged()
        } else {
            walletRequestSentAdapter.addLoadingFooter()
        }
    }
    //endregion

    companion object Factory {

        /**
         * Stores the type under the "type" key that onActivityCreated reads back.
         */
        fun newInstance(requestType: RequestType): WalletRequestFragment {
            val args = Bundle()
            args.putSerializable("type", requestType)
            return WalletRequestFragment().also {
                it.arguments = args
            }
        }
    }
}
