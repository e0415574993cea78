/*
 * Shows the user's wallet transactions as a paged list for whichever currency the observed wallet
 * id selects, narrowed by a date range, a set of transaction types and a search keyword. Every
 * fresh load resets pageNumber to 1 and calls fetchTransactions, which builds a request from the
 * shared fields filterData, searchKeyword and currency. handleResponse then replaces or appends
 * rows and advances pageNumber, and the adapter's callback asks for the following page. ITD
 * filters through an in-fragment Dialog whose checkboxes onCheckedChanged keeps linked and
 * applyFilter reads, while USDC uses WalletTransactionFilterDialog. initFilterDialog must run
 * before the wallet observer, which touches both dialogs.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds.Id
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.Keep
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Activity.BuyCreditsActivity
import com.selvotec.android.Activity.CreditsHistoryActivity
import com.selvotec.android.Activity.SellCreditActivity
import com.selvotec.android.Adapter.WalletTransactionAdapter
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.TransactionFilterType
import com.selvotec.android.Model.WalletTransactionAuthModel
import com.selvotec.android.Model.WalletTransactionRequest
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The fragment itself is the checked-change listener for all sixteen filter checkboxes, which
 * showFilterDialog registers each time the ITD dialog opens.
 */
class WalletTransactionFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    companion object {
        /**
         * Labels for the filter text; applyFilter looks up only the first selected type here.
         * exchange_sent and exchange_receive have no entry, so a selection that starts with one of
         * them gets an empty label before any "+N" suffix.
         */
        private val filterLabels = hashMapOf(
            TransactionFilterType.all to "All Transaction",
            TransactionFilterType.on_chain_sent to "On Chain sent",
            TransactionFilterType.on_chain_receive to "On Chain Receive",
            TransactionFilterType.off_chain_sent to "Off Chain sent",
            TransactionFilterType.off_chain_receive to "Off Chain receive",
            TransactionFilterType.content_trade_buy to "Buy Trade content",
            TransactionFilterType.content_trade_sell to "Sell Trade content",
            TransactionFilterType.earnings to "ITD trading",
            TransactionFilterType.ftueEarnings to "Task Bonus",
            TransactionFilterType.referral to "Invite and Earn",
            TransactionFilterType.postCharge to "Post Surcharge"
        )
    }

    /**
     * Filter dialog for the USDC wallet. It is created in initFilterDialog and reset whenever the
     * observed wallet changes.
     */
    private lateinit var exchangeTransactionDialog: WalletTransactionFilterDialog
    /**
     * Keyword sent with every request. search sets it, and pull-to-refresh and a wallet change
     * clear it.
     */
    private var searchKeyword = ""
    /**
     * Page to request next. It is reset to 1 for every fresh load and raised by one after each 200
     * response, so after page 1 loads it holds 2, which is what the load-more callback then asks
     * for. showLoading and hideProgressBar also read it to choose between the refresh spinner and
     * the list footer.
     */
    private var pageNumber = 1
    private lateinit var walletHistoryAdapter: WalletTransactionAdapter
    /**
     * Starts as the default range, 3650 days back through today, with the single type all and an
     * empty label. applyFilter edits it in place, and the USDC dialog replaces it with its own
     * result.
     */
    private var filterData = FilterData(computeFromDate(), computeToDate(), listOf(TransactionFilterType.all))
    /**
     * In-fragment dialog used for ITD filtering, built once in initFilterDialog and reused on
     * every opening.
     */
    private lateinit var filterDialog: Dialog
    /**
     * Either "ITD" or "USDC", as set by the wallet observer. It is sent with each request, handed
     * to the adapter on page 1, and decides which filter dialog showFilterOptions opens.
     */
    var currency = "ITD"
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wallet_transaction, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        requireView().findViewById<RecyclerView>(Id.rvWalletTransaction).setHasFixedSize(true)

        // This must come before the observer below, whose callback calls
        // exchangeTransactionDialog.resetFilters, and resetFilter reads filterDialog.isShowing;
        // touching either lateinit field before this runs throws.
        initFilterDialog()

        val app = baseActivity.application as SelvotecApplication

        requireView().findViewById<RecyclerView>(Id.rvWalletTransaction).layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        // The adapter's callback fetches whatever pageNumber holds, and handleResponse has already
        // advanced it past the last page loaded.
        walletHistoryAdapter =
            WalletTransactionAdapter(
                requireView().findViewById(Id.rvWalletTransaction),
                baseActivity!!,
                object : Callback {
                    // Loads the next page when the list asks for more
                    override fun onDone() {
                        fetchTransactions(pageNumber)
                    }
                })
        requireView().findViewById<RecyclerView>(Id.rvWalletTransaction).adapter = walletHistoryAdapter

        requireView().findViewById<ImageView>(Id.ivTransactionFilter).setOnClickListener {
            showFilterOptions()
        }

        requireView().findViewById<TextView>(Id.tvTransactionFilter).setOnClickListener {
            showFilterOptions()
        }

        // Tapping the empty view retries the current pageNumber with the same filters and keyword.
        requireView().findViewById<TextView>(Id.tvEmptyView)?.setOnClickListener {
            fetchTransactions(pageNumber)
        }

        (requireView().findViewById<SwipeRefreshLayout>(Id.swTransactionList)).setOnRefreshListener {
            // Pull-to-refresh drops the keyword but keeps filterData and currency, then reloads
            // from page 1.
            searchKeyword = ""
            pageNumber = 1
            fetchTransactions(pageNumber)
        }

        requireView().findViewById<Button>(Id.btnBuyUSDC).setOnClickListener {

            BottomNavigationActivity.isFromPin = false
            // BuyCreditsActivity opens only when the stored "is_deposit" flag is true. A missing
            // flag counts as false and shows the toast instead.
            if (AppPreferences.getBooleanWithDefault(baseActivity, "is_deposit", false)) {
                startActivity(Intent(baseActivity, BuyCreditsActivity::class.java))
            } else {
                Toast.makeText(baseActivity, "Coming Soon", Toast.LENGTH_SHORT).show()
            }
        }

        requireView().findViewById<Button>(Id.btnSellUSDC).setOnClickListener {
            BottomNavigationActivity.isFromPin = false
            // The sell screen follows the same rule, keyed on the stored "isWithDraw" flag.
            if (AppPreferences.getBooleanWithDefault(baseActivity, "isWithDraw", false)) {
                startActivity(Intent(baseActivity, SellCreditActivity::class.java))
            } else {
                Toast.makeText(baseActivity, "Coming Soon", Toast.LENGTH_SHORT).show()
            }
        }

        // Unlike buy and sell, the history screen opens without checking a stored flag.
        requireView().findViewById<Button>(Id.btnHisUSDC).setOnClickListener {
            BottomNavigationActivity.isFromPin = false
            startActivity(Intent(baseActivity, CreditsHistoryActivity::class.java))
        }

        // A wallet id of 0 means the ITD wallet; anything else switches to USDC
        app.getCreditViewModel(baseActivity)?.ITDWallet?.observe(viewLifecycleOwner, { walletId ->
            if (walletId != null && walletId == 0) {
                currency = "ITD"
                requireView().findViewById<LinearLayout>(Id.rlUSDC).visibility = View.GONE
            } else {
                currency = "USDC"
                requireView().findViewById<LinearLayout>(Id.rlUSDC).visibility = View.VISIBLE
            }
            // A wallet switch discards every filter: filterData goes back to the default range and
            // all, both dialogs are reset, the keyword is cleared, and page 1 is loaded in the new
            // currency.
            hideKeyboard()
            filterData = FilterData(computeFromDate(), computeToDate(), listOf(TransactionFilterType.all))
            exchangeTransactionDialog.resetFilters()
            resetFilter()
            searchKeyword = ""
            pageNumber = 1
            fetchTransactions(pageNumber)
        })

    }

    /**
     * ITD filters through the local dialog and any other currency through the DialogFragment. Its
     * listener is reassigned on each opening, and when it reports a result the returned FilterData
     * replaces filterData and the list reloads from page 1.
     */
    private fun showFilterOptions() {
        if(currency=="ITD"){
            showFilterDialog()
        } else {
            exchangeTransactionDialog.show(childFragmentManager,"")
            exchangeTransactionDialog.filterListener = {
                filterData = it
                pageNumber = 1
                fetchTransactions(pageNumber)
            }
        }
    }

    /**
     * Gives today's date as yyyy-MM-dd in the device's default locale and time zone. It is the
     * default end of the range.
     */
    private fun computeToDate(): String {
        val toCalendar: Calendar = Calendar.getInstance()
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return df.format(toCalendar.time)
    }

    /**
     * Gives the default start of the range: today minus 3650 days (about ten years), in the same
     * yyyy-MM-dd form as computeToDate. Calendar.add rolls the month and year over as needed.
     */
    private fun computeFromDate(): String {
        val toCalendar: Calendar = Calendar.getInstance()
        val fromCalendar: Calendar = Calendar.getInstance()
        fromCalendar.time = toCalendar.time
        fromCalendar.add(Calendar.DATE, -3650)
        val df = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        return df.format(fromCalendar.time)
    }

    /**
     * For page 1 only, this also refreshes the filter label, empties the adapter's list at once
     * and passes it the currency, so rows from an earlier filter or wallet are not kept. Later
     * pages change none of these.
     */
    private fun fetchTransactions(page: Int) {

        if (page == 1) {
            requireView().findViewById<TextView>(Id.txtTransactionFilter).text = filterData.filterText
            walletHistoryAdapter.transactions.clear()
            walletHistoryAdapter.currencyCode = currency
        }

        // The types go as one comma-separated string of their string forms, so the default list
        // sends just the form of all. The keyword, page and currency are sent as they stand.
        val request = WalletTransactionRequest(
            filterData.fromDate,
            filterData.toDate,
            filterData.transactionFilterTypes.joinToString(","),
            searchKeyword,
            page,
            currency
        )

        // The call runs on the IO scheduler and delivers on the main thread. doOnSubscribe shows
        // the loader before the request starts. doOnNext and doOnError clear it before
        // handleResponse runs, so hideProgressBar still sees the page number being loaded. The
        // subscription is registered through addDisposable.
        ApiUtils.getWalletService().getTransactionsList(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showLoading() }
            .doOnNext { hideProgressBar() }
            .doOnError { hideProgressBar() }
            .subscribeWithResponse {
                handleResponse(it, page)
            }

            .apply { addDisposable(this) }
    }

    /**
     * This always stops the refresh spinner, but hides the footer only for a later page. Because
     * it runs before handleResponse raises pageNumber, a load of page 2 still sees 2 here and
     * hides the footer.
     */
    private fun hideProgressBar() {
        requireView().findViewById<SwipeRefreshLayout>(Id.swTransactionList).isRefreshing = false
        if (pageNumber > 1) {
            walletHistoryAdapter.hideFooter()
        }
    }

    /**
     * Page 1 shows the pull-to-refresh spinner and hides the empty view, while later pages show
     * the adapter's footer row instead.
     */
    private fun showLoading() {
        if (pageNumber == 1) {
            requireView().findViewById<SwipeRefreshLayout>(Id.swTransactionList).isRefreshing = true
            requireView().findViewById<TextView>(Id.tvEmptyView)?.visibility = View.GONE
        } else {
            walletHistoryAdapter.showFooter()
        }
    }

    /**
     * On 200 the page counter advances even when data is null, and a non-null body clears the
     * adapter's isLoading before rows are added. A 404 leaves rows and counter unchanged and sets
     * isLoading to true. Any other code shows errMsg in a snackbar. In every case the empty view
     * is then shown only if the adapter holds no rows.
     */
    private fun handleResponse(response: BaseResponse<WalletTransactionAuthModel>, page: Int) {
        when (response.errCode) {
            200 -> {
                pageNumber++
                response.data?.let {
                    walletHistoryAdapter.isLoading = false
                    // The first page replaces the adapter's list, while later pages append the
                    // new page to the rows already shown.
                    if (page == 1) {
                        walletHistoryAdapter.transactions = it.transactions.toMutableList<WalletTransactionAuthModel.Transaction?>()
                        walletHistoryAdapter.notifyDataSetChanged()
                    } else {
                        walletHistoryAdapter.appendTransactions(it.transactions.toMutableList())
                    }
                }
            }
            404 -> {
                walletHistoryAdapter.isLoading = true
            }
            else -> {
                showSnackbar(response.errMsg, -1)
            }
        }

        // This uses view? rather than requireView, so when no view is in place the update is
        // skipped instead of throwing.
        view?.findViewById<TextView>(Id.tvEmptyView)?.visibility =
            if (walletHistoryAdapter.transactions.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Each opening refills the two date fields from filterData and reattaches every listener. The
     * checkboxes keep whatever state they were last left in, because the dialog is not rebuilt.
     */
    private fun showFilterDialog() {
        (filterDialog.findViewById<EditText>(Id.etTransactionFilterFromDate)).setText(filterData.fromDate)
        (filterDialog.findViewById<EditText>(Id.etTransactionFilterToDate)).setText(filterData.toDate)

        // Tapping a date field opens a picker seeded with that field's text, and the picked date
        // is written back into that same field.
        filterDialog.findViewById<EditText>(Id.etTransactionFilterFromDate).setOnClickListener {
            showDatePicker(filterDialog.findViewById(Id.etTransactionFilterFromDate))
        }

        filterDialog.findViewById<EditText>(Id.etTransactionFilterToDate).setOnClickListener {
            showDatePicker(filterDialog.findViewById(Id.etTransactionFilterToDate))
        }
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendExchange).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_check_Ear).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_ftueearnings).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkbox_referral).setOnCheckedChangeListener(this)
        filterDialog.findViewById<CheckBox>(Id.checkboxPostCharge).setOnCheckedChangeListener(this)
        // Cancel clears every box, restores the default dates, and sets filterData back to all
        // with an empty label. The dialog stays open and nothing is reloaded.
        filterDialog.findViewById<Button>(Id.btn_diadash_transcancel).setOnClickListener {
            resetFilter()
        }
        // Apply reads the boxes and dates, reloads page 1, then closes the dialog.
        filterDialog.findViewById<Button>(Id.btn_apply).setOnClickListener {
            applyFilter()
        }

        filterDialog.show()
    }

    /**
     * Keeps the group boxes and their children in step in the ITD dialog. Setting isChecked from
     * code fires this listener again, so the code takes a box's listener off whenever it sets that
     * box only to mirror its children.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        // For any box but the all box, the all box's listener is taken off before it is touched,
        // so clearing it here does not run its own branch and uncheck every box. Unchecking any
        // box therefore clears all without side effects, and the listener is put back right after.
        if (buttonView == null || buttonView.id != R.id.checkbox_allTransaction)
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).setOnCheckedChangeListener(null)
        if (!isChecked) {
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).isChecked = isChecked
        }
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).setOnCheckedChangeListener(this)

        // Group boxes toggle their children; children update their group box
        when (buttonView?.id) {
            // Checking or unchecking all copies that state onto every group box and child box.
            R.id.checkbox_allTransaction -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendExchange).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).isChecked = isChecked

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).isChecked = isChecked

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).isChecked = isChecked

                filterDialog.findViewById<CheckBox>(Id.checkbox_check_Ear).isChecked = isChecked

                filterDialog.findViewById<CheckBox>(Id.checkbox_ftueearnings).isChecked = isChecked

                filterDialog.findViewById<CheckBox>(Id.checkbox_referral).isChecked = isChecked

                filterDialog.findViewById<CheckBox>(Id.checkboxPostCharge).isChecked = isChecked
            }

            // The send group box copies its state onto its three children.
            R.id.checkbox_allTransactionSend -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendExchange).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).isChecked = isChecked
            }

            // A send child change recomputes the send box as the AND of its three children, with
            // the send box's listener off so its own branch does not overwrite the siblings. For
            // example, unchecking off-chain while on-chain and exchange stay checked clears the
            // send box and leaves those two checked.
            R.id.checkbox_allTransactionSendOnChine,
            R.id.checkbox_allTransactionSendExchange,
            R.id.checkbox_allTransactionSendOffChine -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).setOnCheckedChangeListener(null)
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).isChecked =
                    (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).isChecked
                            && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).isChecked
                            && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendExchange).isChecked)
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).setOnCheckedChangeListener(this)
            }

            // The receive group box copies its state onto its three children.
            R.id.checkbox_allTransactionReciv -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).isChecked = isChecked
            }

            // A receive child change recomputes the receive box from its three children in the
            // same way, again with that box's listener off.
            R.id.checkbox_allTransactionRecivExchange,
            R.id.checkbox_allTransactionRecivOnChin,
            R.id.checkbox_allTransactionRecivOffChin -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).setOnCheckedChangeListener(null)
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).isChecked =
                    (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).isChecked
                            && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).isChecked
                            && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).isChecked)
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).setOnCheckedChangeListener(this)
            }
            // The trade group box copies its state onto its buy and sell children.
            R.id.checkbox_allTransactionTred -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).isChecked = isChecked
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).isChecked = isChecked
            }

            // The trade box has two children, so it ends up checked only when buy and sell are
            // both checked.
            R.id.checkbox_allTransactionTredBuy,
            R.id.checkbox_allTransactionTredSell -> {

                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).setOnCheckedChangeListener(null)
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).isChecked =
                    (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).isChecked
                            && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).isChecked)
                filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).setOnCheckedChangeListener(this)
            }
            R.id.checkbox_check_Ear -> {
                filterDialog.findViewById<CheckBox>(Id.checkbox_check_Ear).isChecked = isChecked
            }

            R.id.checkbox_ftueearnings -> {
                filterDialog.findViewById<CheckBox>(Id.checkbox_ftueearnings).isChecked = isChecked
            }

            R.id.checkbox_referral -> {
                filterDialog.findViewById<CheckBox>(Id.checkbox_referral).isChecked = isChecked
            }

            R.id.checkboxPostCharge -> {
                filterDialog.findViewById<CheckBox>(Id.checkboxPostCharge).isChecked = isChecked
            }
        }
        // Last, the all box is set to the AND of the fifteen other boxes.
        filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).isChecked =
            (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).isChecked
                    && filterDialog.findViewById<CheckBox>(R.id.checkbox_allTransactionSendExchange).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_check_Ear).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_ftueearnings).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkbox_referral).isChecked
                    && filterDialog.findViewById<CheckBox>(Id.checkboxPostCharge).isChecked)

    }

    /**
     * Builds the ITD filter dialog once. It uses the full-screen no-title theme with a transparent
     * window background and raises the card by the _2sdp dimension converted to pixels. Its
     * toolbar navigation button dismisses the dialog without applying anything.
     */
    private fun initFilterDialog() {
        exchangeTransactionDialog = WalletTransactionFilterDialog()
        filterDialog = Dialog(baseActivity!!, android.R.style.Theme_Black_NoTitleBar)

        filterDialog.setContentView(R.layout.dialog_transaction_filter)
        filterDialog.setCancelable(true)

        filterDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        ViewCompat.setElevation(
            filterDialog.findViewById<CardView>(Id.card_transaction),
            DimensionUtils.dimenResToPixels(R.dimen._2sdp, activity as Context)
        )

        (filterDialog.findViewById<View>(R.id.appbar_filter) as Toolbar).title = "Transaction Filter"

        filterDialog.findViewById<Toolbar>(R.id.appbar_filter).setNavigationOnClickListener {
            filterDialog.dismiss()
        }

    }

    /**
     * Dates are taken from the fields as plain text, with no parsing. When all is checked, only
     * TransactionFilterType.all is sent. Otherwise a checked group adds all its types and an
     * unchecked group adds each checked child. For example, send checked, only off-chain receive
     * checked and earnings checked gives on_chain_sent, off_chain_sent, exchange_sent,
     * off_chain_receive, earnings.
     */
    private fun applyFilter() {
        val fromDate = filterDialog.findViewById<EditText>(Id.etTransactionFilterFromDate).text.toString()
        val toDate = filterDialog.findViewById<EditText>(Id.etTransactionFilterToDate).text.toString()
        val filterType = ArrayList<TransactionFilterType>()

        if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).isChecked) {
            filterType.add(TransactionFilterType.all)
        } else {
            if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).isChecked) {
                filterType.add(TransactionFilterType.on_chain_sent)
                filterType.add(TransactionFilterType.off_chain_sent)
                filterType.add(TransactionFilterType.exchange_sent)
            } else {
                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).isChecked)
                    filterType.add(TransactionFilterType.on_chain_sent)
                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).isChecked)
                    filterType.add(TransactionFilterType.off_chain_sent)

                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendExchange).isChecked)
                    filterType.add(TransactionFilterType.exchange_sent)
            }

            if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).isChecked) {
                filterType.add(TransactionFilterType.on_chain_receive)
                filterType.add(TransactionFilterType.off_chain_receive)
                filterType.add(TransactionFilterType.exchange_receive)
            } else {
                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).isChecked)
                    filterType.add(TransactionFilterType.off_chain_receive)

                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).isChecked)
                    filterType.add(TransactionFilterType.on_chain_receive)
                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).isChecked)
                    filterType.add(TransactionFilterType.exchange_receive)
            }

            if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).isChecked) {
                filterType.add(TransactionFilterType.content_trade_buy)
                filterType.add(TransactionFilterType.content_trade_sell)
            } else {
                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).isChecked)
                filterType.add(TransactionFilterType.content_trade_sell)

                if (filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).isChecked)
                filterType.add(TransactionFilterType.content_trade_buy)
            }

            if (filterDialog.findViewById<CheckBox>(Id.checkbox_check_Ear).isChecked)
                filterType.add(TransactionFilterType.earnings)

            if (filterDialog.findViewById<CheckBox>(Id.checkbox_ftueearnings).isChecked)
                filterType.add(TransactionFilterType.ftueEarnings)

            if (filterDialog.findViewById<CheckBox>(Id.checkbox_referral).isChecked)
                filterType.add(TransactionFilterType.referral)

            if (filterDialog.findViewById<CheckBox>(Id.checkboxPostCharge).isChecked)
                filterType.add(TransactionFilterType.postCharge)
        }

        filterData.fromDate = fromDate
        filterData.toDate = toDate

        // Continuing that example, the label is "On Chain sent +4": the first type's label plus
        // the count of the rest. toSet drops any repeated type and keeps first-seen order.
        if (filterType.size > 0) {
            filterData.transactionFilterTypes = filterType.toSet().toMutableList()
            // Label shows the first filter plus how many others are selected
            filterData.filterText = filterLabels[filterType[0]] ?: ""
            if (filterType.size >= 2) {
                filterData.filterText += " +${filterType.size - 1}"
            }
        } else {
            // With no box checked, the request falls back to type all with an empty label.
            filterData.filterText = ""
            filterData.transactionFilterTypes = listOf(TransactionFilterType.all)
        }

        pageNumber = 1
        fetchTransactions(pageNumber)
        filterDialog.dismiss()
    }

    /**
     * Resets filterData's types and label but not its dates. The dialog's widgets are changed only
     * while it is showing: every box is unchecked and the date fields are refilled with the
     * default range. A closed dialog is left as it is.
     */
    private fun resetFilter() {
        filterData.filterText = ""
        filterData.transactionFilterTypes = listOf(TransactionFilterType.all)

        if (filterDialog.isShowing) {
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransaction).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSend).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendExchange).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOnChine).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionSendOffChine).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionReciv).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivExchange).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOnChin).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionRecivOffChin).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTred).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredSell).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_allTransactionTredBuy).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_check_Ear).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_ftueearnings).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkbox_referral).isChecked = false
            filterDialog.findViewById<CheckBox>(Id.checkboxPostCharge).isChecked = false

            filterDialog.findViewById<EditText>(Id.etTransactionFilterFromDate).setText(computeFromDate())
            filterDialog.findViewById<EditText>(Id.etTransactionFilterToDate).setText(computeToDate())
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
        }
    }

    /**
     * Date picker shown over one date field. targetField seeds the initial date and onDateSelected
     * receives the result; showDatePicker sets both after construction.
     */
    class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

        var targetField: EditText? = null
        var onDateSelected: ((String) -> Unit)? = null

        /**
         * DatePicker months count from 0, hence month + 1. A month index of 0 and day 5 are
         * written as 01 and 05, and the year is padded to four places.
         */
        override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
            onDateSelected?.invoke(
                String.format(
                    "%4d-%02d-%02d",
                    *arrayOf(year, month + 1, day)
                )
            )
        }

        /**
         * Opens on the date in targetField when that text parses as yyyy-MM-dd. A null field
         * becomes the text "null", which fails to parse like any other bad text. Calendar.MONTH is
         * already 0-based, as DatePickerDialog expects.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

            val calendar = Calendar.getInstance()
            val date = SimpleDateFormat("yyyy-MM-dd")
            try {
                date.parse(targetField?.text.toString())?.let { calendar.time = it }
            } catch (e: ParseException) {
                // Otherwise the picker opens on today's date.
            }

            return DatePickerDialog(
                activity as Context, R.style.MyAppTheme,
                this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)
            )
        }
    }


    /**
     * Setting the callback after show still works, because show commits the fragment transaction
     * asynchronously, so no date can be picked before the callback is in place.
     */
    fun showDatePicker(edt_date: EditText) {
        val newFragment = DatePickerFragment()
        newFragment.targetField = edt_date
        newFragment.show(childFragmentManager, "DatePicker")
        newFragment.onDateSelected = { edt_date.setText(it) }
    }

    /**
     * Public entry for a search. It stores the keyword and reloads from page 1 with the current
     * filters and currency.
     */
    fun search(it: String) {
        searchKeyword = it
        pageNumber = 1
        fetchTransactions(pageNumber)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Keep
    data class FilterData(
        var fromDate: String,
        var toDate: String,
        var transactionFilterTypes: List<TransactionFilterType>,
        var filterText: String = ""
    )
}
