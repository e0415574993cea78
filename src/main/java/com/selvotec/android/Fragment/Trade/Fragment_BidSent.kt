/*
 * Shows the user's sent bids in a paged, sortable list and lets them edit a bid or buy the item
 * outright. onActivityCreated sets up the list, adapter, sort spinner and pull-to-refresh, and
 * those callbacks drive fetchBids. handleSendResponse either replaces or appends the returned
 * posts, and startRefreshing and stopRefreshing bracket each request with a progress indicator.
 * The fields page and sortIndex are shared state: every full reload sets page to 1 and clears the
 * adapter before calling fetchBids. A confirmed buy-now updates the shared credit balance and then
 * reloads from the first page.
 */
package com.selvotec.android.Fragment.Trade

import com.selvotec.android.ViewResources.ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.annotation.Keep
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.General.Activity_editbid
import com.selvotec.android.Adapter.BidSentAdapter
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.decoration.ItemTouchListener
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.BidSendModel
import com.selvotec.android.Model.PlaceBidModel
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.SelvotecApplication
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.populateSpinner
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class Fragment_BidSent : BaseFragment(), Callback {
    companion object {
        /**
         * The tab is stored under "argTradeTab", the same key initList reads back. initList casts
         * that value to a non-null type, so the fragment must be created here and not with an
         * empty arguments bundle.
         */
        fun newInstance(tradeSwitch: TradesViewModel.TradeTabSwitch): Fragment_BidSent {
            val frag = Fragment_BidSent()
            val args = Bundle()
            args.putSerializable("argTradeTab", tradeSwitch)
            frag.arguments = args
            return frag
        }
    }

    /**
     * Stays null until setupAdapter runs, which is why every use goes through a safe call.
     */
    private var adapter: BidSentAdapter? = null
    private var tradeTab: TradesViewModel.TradeTabSwitch? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_trade_bid_sent, container, false)

    /**
     * initList must run before setupAdapter, because setupAdapter passes tradeTab, which initList
     * reads, into the adapter.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initList()
        setupAdapter()
        // The callback gets the chosen position (0 Latest, 1 Highest, 2 Lowest) and sends it to
        // the server as sortIndex. fetchBids is not called directly in this method, so loading
        // depends on these callbacks.
        requireView().findViewById<Spinner>(ViewIds.spinner_sentfilter).populateSpinner(
            items = listOf("Latest", "Highest", "Lowest")
        ) {
            page = 1
            sortIndex = it
            adapter?.clearPosts()
            fetchBids()
        }
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_send).setOnRefreshListener {
            adapter?.clearPosts()
            page = 1
            fetchBids()
            // Also sets the activity-scoped TradesViewModel flag, so observers outside this
            // fragment can refresh the balance on each pull.
            ViewModelProviders.of(baseActivity)
                .get(TradesViewModel::class.java)
                .checkBalanceViewmodel?.value = true
        }
    }

    /**
     * page is the next page to request and starts at 1. It only increases after a successful
     * response that has posts.
     */
    private var sortIndex = 0
    private var page = 1

    private fun initList() {
        tradeTab =
            arguments?.getSerializable("argTradeTab") as TradesViewModel.TradeTabSwitch
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view_bid_sent).setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(baseActivity!!.applicationContext)
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view_bid_sent).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view_bid_sent).itemAnimator = DefaultItemAnimator()
    }

    /**
     * The tab name is lowercased for the request; for example Post becomes "post". When tradeTab
     * is null it falls back to the Post tab.
     */
    private fun fetchBids() {
        addDisposable(
            ApiUtils.tradeService.getBidSent(
                sortIndex,
                page,
                tradeTab?.name?.toLowerCase()
                    ?: TradesViewModel.TradeTabSwitch.Post.name.toLowerCase()
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    startRefreshing()
                }
                .doOnNext {
                    stopRefreshing()
                }
                .doOnError {
                    stopRefreshing()
                }
                .subscribeWithResponse { handleSendResponse(it) }
        )
    }

    private fun handleSendResponse(response: BaseResponse<BidSendModel>) {
        // A success needs errCode -1 or 200 and at least one post. On page 1 the list is replaced;
        // on page 3 the posts are appended and page becomes 4. An empty success or any other code
        // leaves page unchanged and calls setLoading(true).
        if ((response.errCode == -1 || response.errCode == 200) && response.data?.posts?.isNotEmpty() == true) {
            if (page == 1) adapter?.replacePosts((response.data?.posts ?: emptyList()).toMutableList<BidSendModel.Post?>())
            else adapter?.appendPosts((response.data?.posts ?: emptyList()).toMutableList<BidSendModel.Post?>())
            page += 1
            adapter?.setLoading(false)
        } else {
            adapter?.setLoading(true)
        }
        // A 404 on the first page clears stale rows. On later pages the rows already loaded are
        // kept.
        if(response.errCode == 404) {
            if(page == 1)
                adapter?.clearPosts()
        }
        // Runs after every response. The text only becomes visible when the adapter holds no
        // posts.
        showEmptyMessage(response.errMsg)
    }


    private fun showEmptyMessage(errorMessage: String) {
        view?.findViewById<TextView>(ViewIds.txt_nodata)?.apply {
            visibility = if (adapter?.posts.isNullOrEmpty()) View.VISIBLE else View.GONE
        }
        // Both branches return errorMessage, so the text is always the server message, even a
        // blank one.
        view?.findViewById<TextView>(ViewIds.txt_nodata)?.text = when {
            errorMessage.isNotBlank() -> errorMessage
            else -> errorMessage
        }
    }

    /**
     * Public entry point for pushing the bid summary into this fragment's header views.
     */
    fun updateSummary(summary: BidReceivedModel.Summary?) {
        bindSummary(summary)
    }

    /**
     * Each value is written through a string template, so a null summary or field shows the text
     * "null". Amounts are formatted by formatNumberTwoToFourDecimals and followed by the currency
     * string.
     */
    private fun bindSummary(summary: BidReceivedModel.Summary?) {
        view?.findViewById<TextView>(ViewIds.txt_bid_count)?.text =
            "${summary?.bid_received_count}"
        view?.findViewById<TextView>(ViewIds.txt_received_amount)?.text =
            "Value  ${summary?.bid_received_total.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
        view?.findViewById<TextView>(ViewIds.txt_trade_count)?.text =
            "${summary?.traded_count}"
        view?.findViewById<TextView>(ViewIds.txt_trade_amount)?.text =
            "Value  ${summary?.traded_total.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
        view?.findViewById<TextView>(ViewIds.txt_sent_count)?.text =
            "${summary?.bid_sent_count}"
        view?.findViewById<TextView>(ViewIds.txt_sent_amount)?.text =
            "Value  ${summary?.bid_sent_total.formatNumberTwoToFourDecimals()} ${baseActivity.getString(R.string.itd)}"
    }

    private fun setupAdapter() {
        // Passing this as the Callback lets the adapter trigger onDone, which fetches again.
        adapter = BidSentAdapter(baseActivity, requireView().findViewById(ViewIds.recycler_view_bid_sent),this).apply {
            setTradeTabSwitch(tradeTab)
        }
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view_bid_sent).adapter = adapter
        // Row taps are detected by ItemTouchListener rather than by listeners set in the adapter.
        requireView().findViewById<RecyclerView>(ViewIds.recycler_view_bid_sent)?.addOnItemTouchListener(
            ItemTouchListener(
                activity?.applicationContext,
                requireView().findViewById<RecyclerView>(ViewIds.recycler_view_bid_sent),
                SentBidItemListener()
            )
        )
    }

    /**
     * Inner class so it can reach the fragment's adapter, startActivityForResult and
     * showBuyNowDialog.
     */
    inner class SentBidItemListener : ItemTouchListener.ItemClickCallback {
        /**
         * The button click listeners are attached here, when a row tap is reported, not when the
         * row is bound. A button therefore acts only after its row has been tapped.
         */
        override fun onItemClick(view: View, position: Int) {
            if (adapter?.posts == null) {
                return
            }
            // position must lie within the adapter's posts; an out-of-range index throws.
            val data = adapter?.posts.orEmpty()[position]
            view.findViewById<TextView>(ViewIds.txtEditBid)?.setOnClickListener {
                openEditBid(data)
            }
            view.findViewById<TextView>(ViewIds.txtEditBidHashtag)?.setOnClickListener {
                openEditBid(data)
            }
            view.findViewById<TextView>(ViewIds.txtbuynow)?.setOnClickListener {
                showBuyNowDialog(data)
            }

            view.findViewById<TextView>(ViewIds.txtbuynowHashtag)?.setOnClickListener{
                showBuyNowDialog(data)
            }
        }

        override fun onItemLongClick(view: View, position: Int) {
        }

        /**
         * Uses BidReceivedFragment.requestCode, which onActivityResult matches to reload after an
         * edit. ask_price is sent as a string, so a null price becomes "null".
         */
        private fun openEditBid(data: BidSendModel.Post?) {
            startActivityForResult(
                Intent(activity, Activity_editbid::class.java)
                    .putExtra("bid_amount", data?.bid_amount)
                    .putExtra("ask_price", "${data?.ask_price}")
                    .putExtra("post_id", data?.post_id),
                BidReceivedFragment.requestCode
            )
        }
    }

    /**
     * Builds a confirmation dialog showing the asking price, the user's bid and the post image.
     */
    private fun showBuyNowDialog(data: BidSendModel.Post?) {
        val dialog = CommonDialogFragment.newInstance(
            positive = "OK",
            negative = "CANCEL",
            resView = R.layout.template_buynow_trade
        )
        // The initializer receives the inflated custom view. If that view is null it returns
        // early, so no text, image or buttons are set.
        dialog.setCustomViewInitializer { view ->
            view ?: return@setCustomViewInitializer
            view.findViewById<TextView>(ViewIds.txt_asking_price).text =
                "${data?.ask_price} ${baseActivity.getString(R.string.itd)}"
            view.findViewById<TextView>(ViewIds.txt_your_bid).text =
                "${data?.bid_amount} ${baseActivity.getString(R.string.itd)}"

            Glide.with(this)
                .load(data?.post_image)
                .thumbnail(1.0f)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img).centerCrop()).into(view.findViewById<ImageView>(ViewIds.img_buy_post))
            // The buttons are wired inside the initializer, so they only exist once the custom
            // view has been set up.
            dialog.setPositiveCallback {
                dialog.dismiss()
                sendBuyNow(data?.post_id)
            }
            dialog.setNegativeCallback {
                dialog.dismiss()
            }
        }

        dialog.show(requireActivity().supportFragmentManager, "buynow")
    }

    private fun sendBuyNow(postId: String?) {
        // toString turns a null id into the string "null" rather than failing.
        val requester = buyNowRequest(postId.toString())
        addDisposable(
            ApiUtils.tradeService.buyNow(requester).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    startRefreshing()
                }
                .doOnNext {
                    stopRefreshing()
                }
                .doOnError {
                    stopRefreshing()
                }
                .subscribeWithResponse(this::handleBuyNowResponse)
        )
    }

    private fun handleBuyNowResponse(response: BaseResponse<PostDetailsModel>) {
        when (response.errCode) {
            // Treats 200 and 201 as success. Both balance fields must be present in data, because
            // the !! operator throws on either null. After updating the shared balance it reloads
            // the list from page 1.
            200, 201 -> {
                ((baseActivity.application as SelvotecApplication).getCreditViewModel(baseActivity))?.AvailableBalance?.value =
                    PlaceBidModel.original.BidPlaced(
                        total_available_balance = response.data?.total_available_balance!!,
                        approximate_balance = response.data?.approximate_balance!!
                    )
                page = 1
                adapter?.clearPosts()
                fetchBids()
            }

            else -> baseActivity.showSnackbar(response.errMsg, 3000)
        }
    }

    /**
     * Removes any loading row and also stops the swipe spinner, covering whichever indicator
     * startRefreshing showed.
     */
    private fun stopRefreshing() {
        adapter?.removeLoadingItem()
        if(requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_send).isRefreshing) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_send).isRefreshing = false
        }
    }

    private fun startRefreshing() {
        view?.findViewById<TextView>(ViewIds.txt_nodata)?.visibility = View.GONE
        // On page 1 with no pull in progress, the swipe spinner is shown. If a pull is already
        // refreshing, or on any later page, a loading row is added to the list instead.
        when (page) {
            1 -> if (!requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_send).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipe_send).isRefreshing = true
            } else {
                adapter?.addLoadingItem()
            }
            else -> adapter?.addLoadingItem()
        }
    }

    /**
     * An OK result from the edit screen reloads the list from page 1 so the changed bid appears.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == BidReceivedFragment.requestCode && resultCode == Activity.RESULT_OK) {
            page = 1
            adapter?.clearPosts()
            fetchBids()
        }
    }

    /**
     * Fetches with the current page value, which is the next page after the last success. Results
     * are therefore appended unless page is still 1.
     */
    override fun onDone() {
        fetchBids()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    @Keep
    data class buyNowRequest(val post_id: String)
}
