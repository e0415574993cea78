/*
 * Lists the bids received on the user's posts or hashtags one page at a time, and lets each row's
 * buttons accept a bid or open the ask editor. reload resets the page counter and the adapter,
 * then calls fetchBids. fetchBids asks the trade service for that page, sending the spinner's sort
 * value and the tab name. handleReceivedResponse replaces or extends the adapter's rows and
 * advances the page. The adapter calls onDone when it needs more rows, which fetches the next
 * page. Pull-to-refresh, a new sort, an accepted bid and an OK result from the edit screen all
 * restart through reload.
 */
package com.selvotec.android.Fragment.Trade

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Activity.General.Activity_editask
import com.selvotec.android.Adapter.BidReceivedAdapter
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.decoration.ItemTouchListener
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.populateSpinner
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Trade screen tab "Bid Received": the bids made on my posts or hashtags, with accepting the
 * highest bid and editing my ask price on each row.
 */
class BidReceivedFragment : BaseFragment(), Callback {
    companion object {
        /**
         * Request code of the ask and bid edit screens; a RESULT_OK reply reloads the list.
         */
        const val requestCode = 1101

        /**
         * Fragments must be made here, because initList casts this argument to a non-null tab and
         * the cast throws when the argument is absent.
         */
        fun newInstance(tradeSwitch: TradesViewModel.TradeTabSwitch): BidReceivedFragment {
            val frag = BidReceivedFragment()
            val args = Bundle()
            args.putSerializable("argTradeTab", tradeSwitch)
            frag.arguments = args
            return frag
        }
    }

    private var adapter: BidReceivedAdapter? = null
    private var tradeTab: TradesViewModel.TradeTabSwitch? = null
    /**
     * Sent unchanged as the sort parameter. It holds whatever Int the spinner callback passes for
     * the three options.
     */
    private var sortIndex = 0
    /**
     * The next page to request. It starts at 1, rises by one after each non-empty page, and goes
     * back to 1 in reload.
     */
    private var page = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_trade_bid_received, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // initList runs first because it reads tradeTab, which setupAdapter then hands to the
        // adapter.
        initList()
        setupAdapter()
        requireView().findViewById<Spinner>(R.id.spinner_receivedfilter).populateSpinner(
            items = listOf("Latest", "Highest", "Lowest")
        ) {
            sortIndex = it
            // A new sort makes the loaded rows stale, so the list restarts from page 1.
            reload()
        }
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_received).setOnRefreshListener {
            reload()
            // The model comes from the activity's store, not this fragment's, so the value set
            // here reaches anything else that gets the same model from baseActivity.
            ViewModelProviders.of(baseActivity)
                .get(TradesViewModel::class.java)
                .checkBalanceViewmodel?.value = true
        }
    }

    private fun initList() {
        tradeTab = arguments?.getSerializable("argTradeTab") as TradesViewModel.TradeTabSwitch
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_bid_received)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(baseActivity.applicationContext)
        recyclerView.itemAnimator = DefaultItemAnimator()
    }

    private fun setupAdapter() {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view_bid_received)
        // The fragment is passed as the adapter's Callback, and its onDone is how the adapter asks
        // for the next page.
        adapter = BidReceivedAdapter(baseActivity, recyclerView, this, this).apply {
            setTradeTabSwitch(tradeTab)
        }
        recyclerView.adapter = adapter
        // Taps go through ItemTouchListener to ReceivedBidItemListener, which binds the tapped
        // row's buttons.
        recyclerView.addOnItemTouchListener(
            ItemTouchListener(activity?.applicationContext, recyclerView, ReceivedBidItemListener())
        )
    }

    /**
     * Starts again from page 1, replacing the rows shown.
     */
    private fun reload() {
        // Page must be 1 before fetching. Then startRefreshing shows the pull spinner rather than
        // a footer, and the response replaces the rows rather than appending to them.
        page = 1
        adapter?.clearPosts()
        // Cleared so that a list which reached its end earlier can page again.
        adapter?.reachedEnd = false
        fetchBids()
    }

    /**
     * Loads the page held in page, which changes only in handleReceivedResponse and reload. The
     * tab name is sent in lower case; when tradeTab is null, the Post tab's name is sent instead.
     */
    private fun fetchBids() {
        addDisposable(
            ApiUtils.getTradeService().getBidReceived(
                sortIndex,
                page,
                tradeTab?.name?.toLowerCase() ?: TradesViewModel.TradeTabSwitch.Post.name.toLowerCase()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { startRefreshing() }
                .doOnNext { stopRefreshing() }
                .doOnError { stopRefreshing() }
                .subscribeWithResponse { handleReceivedResponse(it) }
        )
    }

    private fun handleReceivedResponse(response: BaseResponse<BidReceivedModel>) {
        // A page counts only with code -1 or 200 and at least one post. Anything else, including
        // an empty page, marks the end so the adapter stops asking. Example: page 1 returns 10
        // posts, so page becomes 2. Page 2 then returns none, so reachedEnd is set and page stays
        // 2.
        if ((response.errCode == -1 || response.errCode == 200) && response.data?.posts?.isNotEmpty() == true) {
            // The first page replaces the adapter's list; later pages are appended to it.
            if (page == 1) adapter?.posts = (response.data?.posts ?: emptyList()).toMutableList<BidReceivedModel.Post?>()
            else adapter?.addPosts(response.data?.posts ?: emptyList())
            page += 1
        } else {
            adapter?.reachedEnd = true
        }
        // page is still 1 only when no page has loaded since reload, so a 404 at that point leaves
        // no stale rows on screen.
        if (response.errCode == 404 && page == 1) {
            adapter?.clearPosts()
        }
        // The server's message is always written, but the text view is visible only while the
        // adapter holds no rows.
        showEmptyMessage(response.errMsg)
    }

    private fun showEmptyMessage(errorMessage: String) {
        view?.findViewById<TextView>(R.id.txt_nodata)?.apply {
            visibility = if (adapter?.posts.isNullOrEmpty()) View.VISIBLE else View.GONE
            text = errorMessage
        }
    }

    /**
     * Fills three count and value pairs from summary. Each total goes through
     * formatNumberTwoToFourDecimals and gets the R.string.itd text appended.
     */
    fun updateSummary(summary: BidReceivedModel.Summary?) {
        view?.findViewById<TextView>(R.id.txt_bid_count)?.text =
            "${summary?.bid_received_count}"
        view?.findViewById<TextView>(R.id.txt_received_amount)?.text =
            "Value  ${summary?.bid_received_total.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
        view?.findViewById<TextView>(R.id.txt_trade_count)?.text =
            "${summary?.traded_count}"
        view?.findViewById<TextView>(R.id.txt_trade_amount)?.text =
            "Value  ${summary?.traded_total.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
        view?.findViewById<TextView>(R.id.txt_sent_count)?.text =
            "${summary?.bid_sent_count}"
        view?.findViewById<TextView>(R.id.txt_sent_amount)?.text =
            "Value  ${summary?.bid_sent_total.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
    }

    inner class ReceivedBidItemListener : ItemTouchListener.ItemClickCallback {
        override fun onItemClick(view: View, position: Int) {
            // Positions outside the adapter's posts are ignored.
            val data = adapter?.posts.orEmpty().getOrNull(position) ?: return
            // Plain and hashtag rows use different button ids for the same actions. findViewById
            // returns null for ids a row lacks, so only the buttons present get bound.
            view.findViewById<TextView>(R.id.txtEditAsk)?.setOnClickListener { openEditAsk(data) }
            view.findViewById<TextView>(R.id.txtEditAskHashtag)?.setOnClickListener { openEditAsk(data) }
            view.findViewById<TextView>(R.id.txtAcceptBid)?.setOnClickListener { showAcceptDialog(data) }
            view.findViewById<TextView>(R.id.txtAcceptBidHashtag)?.setOnClickListener { showAcceptDialog(data) }
        }

        override fun onItemLongClick(view: View, position: Int) {
        }

        private fun openEditAsk(data: BidReceivedModel.Post) {
            // Uses the companion requestCode, so onActivityResult reloads the list when the editor
            // returns RESULT_OK.
            startActivityForResult(
                Intent(activity, Activity_editask::class.java).putExtra("post_id", data.post_id),
                requestCode
            )
        }
    }

    private fun showAcceptDialog(data: BidReceivedModel.Post) {
        val dialog = CommonDialogFragment.newInstance(
            positive = "OK",
            negative = "CANCEL",
            description = getString(R.string.acceptconfirm)
        )
        // The dialog is dismissed before the request starts, and nothing is sent unless OK is
        // pressed.
        dialog.setPositiveCallback {
            dialog.dismiss()
            acceptBid(data)
        }
        dialog.show(childFragmentManager, "acceptbid")
    }

    private fun acceptBid(data: BidReceivedModel.Post) {
        addDisposable(
            ApiUtils.getTradeService()
                .acceptBid(BidReceivedModel.BidAcceptRequest(data.post_id, data.buyer_id))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { view?.findViewById<SwipeRefreshLayout>(R.id.swipe_received)?.isRefreshing = true }
                .doOnNext { view?.findViewById<SwipeRefreshLayout>(R.id.swipe_received)?.isRefreshing = false }
                .doOnError { view?.findViewById<SwipeRefreshLayout>(R.id.swipe_received)?.isRefreshing = false }
                .subscribeWithResponse(this::handleAcceptResponse)
        )
    }

    private fun handleAcceptResponse(response: BaseResponse<PostDetailsModel>) {
        // The server's message is shown whatever the outcome. Only code 200 or 201 reloads the
        // list and sets the balance flag.
        baseActivity.showSnackbar(response.errMsg, 3000)
        if (response.errCode == 200 || response.errCode == 201) {
            reload()
            ViewModelProviders.of(baseActivity)
                .get(TradesViewModel::class.java)
                .checkBalanceViewmodel?.value = true
        }
    }

    private fun stopRefreshing() {
        adapter?.removeLoadingFooter()
        view?.findViewById<SwipeRefreshLayout>(R.id.swipe_received)?.isRefreshing = false
    }

    private fun startRefreshing() {
        // Hides the empty message while loading; showEmptyMessage decides again once a response
        // arrives.
        view?.findViewById<TextView>(R.id.txt_nodata)?.visibility = View.GONE
        // The first page uses the pull-to-refresh spinner. Later pages show a footer row, which
        // stopRefreshing removes.
        if (page == 1) {
            view?.findViewById<SwipeRefreshLayout>(R.id.swipe_received)?.isRefreshing = true
        } else {
            adapter?.addLoadingFooter()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The parameter hides the companion constant of the same name, so the constant is
        // qualified with the class name.
        if (requestCode == BidReceivedFragment.requestCode && resultCode == Activity.RESULT_OK) {
            reload()
        }
    }

    /**
     * The adapter asks for the next page when its end scrolls into view.
     */
    override fun onDone() {
        fetchBids()
    }
}
