/*
 * Shows the user's sent bids as a paged RecyclerView list and can open a dialog of the current
 * bids on a post. The host fills `posts` through replacePosts or appendPosts. A scroll listener
 * calls `callback.onDone` when the end of the list comes near, unless the loading flag or the
 * trailing loading row is set. getItemViewType turns a null entry into a loading row, and any
 * other entry into a hashtag or a normal row depending on `tradeTabSwitch`. Tapping a rank badge
 * fetches that post's bids and lists them in a dialog, and tapping a bidder there opens their
 * public profile.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.BidReceivedModel.Post.HighestBid
import com.selvotec.android.Model.BidSendModel.Post
import com.selvotec.android.Model.TradesViewModel.TradeTabSwitch
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * `recyclerViewBidSent` is used only to attach the paging listener in init. `callback` is used
 * only for its `onDone` paging signal and may be null, in which case no paging request is made.
 */
class BidSentAdapter(
        val activity:BaseActivity,
        recyclerViewBidSent: RecyclerView,
         callback: Callback?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Read by getItemViewType on every call. Setting it does not notify the adapter.
     */
    private var tradeTabSwitch: TradeTabSwitch? = null
    /**
     * Holds the layout manager's last visible position, refreshed on every scroll event.
     */
    private var lastVisibleItem: Int = 0
    /**
     * Despite its name, this holds the layout manager's total item count, refreshed on every
     * scroll event.
     */
    private var firstVisibleItem: Int = 0
    /**
     * True while a null loading marker sits at the end of `posts`. removeLoadingItem relies on it
     * so that it only drops that marker.
     */
    private   var loadingShown = false
    /**
     * Set from outside through setLoading. While it is true, scrolling requests no further pages.
     */
    private var loading = false
    private val visibleThreshold = 2

    /**
     * Null entries are loading markers. replacePosts stores the caller's list reference, so later
     * changes to that list by the caller also change this one.
     */
    var posts: MutableList<Post?> = ArrayList()
        private set

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean {
        return loading
    }


    fun setTradeTabSwitch(tradeTabSwitch: TradeTabSwitch?) {
        this.tradeTabSwitch = tradeTabSwitch
    }



    init {
        // The listener is attached only if a LinearLayoutManager, or a subclass of it, is already
        // set when the adapter is built. Otherwise no page requests are ever made.
        if (recyclerViewBidSent.layoutManager is LinearLayoutManager) {
            val linearLayoutManager:LinearLayoutManager = recyclerViewBidSent.layoutManager as LinearLayoutManager
            recyclerViewBidSent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    firstVisibleItem = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()


                    // Ask for the next page once the end of the list comes within the threshold
                    if (!isLoading() && loadingShown.not()) {

                        // An empty list never triggers a request.
                        if (firstVisibleItem > 0) {
                            // For example, with 20 items and position 18 as the last visible one,
                            // 20 <= 18 + 2 holds and the next page is requested. The condition
                            // stays true on every later scroll event, so onDone repeats until
                            // loading or loadingShown becomes true.
                            if (firstVisibleItem <= lastVisibleItem + visibleThreshold) {
                                callback?.onDone()
                            }

                        }
                    }
                }
            })
        }
    }

    override fun getItemViewType(position: Int): Int {
        val post = posts[position]
        // A null entry gives 0 (loading row). A post gives 2 when the tab is Hashtag and 1 for any
        // other tab, including a null one.
        return if (post == null) 0 else if (tradeTabSwitch == TradeTabSwitch.Hashtag) 2 else 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // These cases must match the values that getItemViewType returns. Any other value throws.
        return when (viewType) {
            0 -> {
                LoadingViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.item_loading, parent, false))
            }

            1 -> {

                BidSentViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.bid_sent_row, parent, false))
            }


            2 -> {
                HashtagViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.bid_sent_hashtag_row, parent, false))
            }


            else -> throw IllegalArgumentException("Invalid view type.")
        }

    }

    /**
     * Appends a null entry, which getItemViewType maps to the loading row.
     */
    fun addLoadingItem() {
        loadingShown=true
        posts.add(null)
        notifyItemInserted(posts.size - 1)
    }

    fun removeLoadingItem() {

        // This assumes the marker is still the last entry, so it must be removed before
        // appendPosts adds the next page after it.
        if (loadingShown) {
            posts.removeAt(posts.size - 1)
            // After the removal, size equals the removed index. For example, with 11 entries the
            // entry at index 10 is removed, size becomes 10, and notifyItemRemoved(10) follows.
            notifyItemRemoved(posts.size)
        }

        // This is reset in every case so that scrolling can request pages again.
        loadingShown=false
    }

    fun replacePosts(posts: MutableList<Post?>) {
        this.posts = posts
        notifyDataSetChanged()
    }

    fun appendPosts(newPosts: MutableList<Post?>) {

        // For example, with 10 existing entries and 5 new ones, positions 10 to 14 are reported as
        // inserted.
        val initialPosition:Int = posts.size
        this.posts.addAll(newPosts)
        notifyItemRangeInserted(initialPosition, newPosts.size)
    }

    fun clearPosts() {
        posts.clear()
        notifyDataSetChanged()
    }


    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, position: Int) {
        val product = posts[position]



        // Loading holders have nothing to bind. A null entry in a normal holder is left as it is.
        if (holder1 is BidSentViewHolder) {
            if (product != null) {
                val txtMyBidpopupgray = holder1.itemView.findViewById<TextView>(Id.txtMyBidpopupgray)
                  // A positive rank shows the rank number, and a rank of zero or less shows the
                  // letter i.
                  if (product.bid_rank>0){
                    txtMyBidpopupgray.text = product.bid_rank.toString()
                }else{
                    txtMyBidpopupgray.text = 'i'.toString()
                }
                val txtMyBidprice = holder1.itemView.findViewById<TextView>(Id.txtMyBidPrice)
                // Amounts pass through the shared formatter and get the R.string.itd suffix.
                txtMyBidprice.text = formatNumberTwoToFourDecimals(product.bid_amount) + " " + activity.getString(R.string.itd)
                val txtAskingPriceValue = holder1.itemView.findViewById<TextView>(Id.txtAskingPriceValue)
                txtAskingPriceValue.text = formatNumberTwoToFourDecimals(product.ask_price) + " " + activity.getString(R.string.itd)
                // Glide caches both the source and the transformed images, first loads a half-size
                // thumbnail, and shows default_img until the image arrives.
                val requestBuilder = Glide.with(activity as FragmentActivity).load( product.post_image).thumbnail(0.5f).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)

                        .placeholder(R.drawable.default_img).dontAnimate())
                requestBuilder.into(holder1.itemView.findViewById<ImageView>(Id.img_trade_bid_sent))
                val txtbuynow = holder1.itemView.findViewById<TextView>(Id.txtbuynow)
                // The buy-now label is hidden only when the asking price is exactly 0.0.
                if (product.ask_price==0.0){

                    txtbuynow.visibility=View.GONE

                }else{
                    txtbuynow.visibility=View.VISIBLE

                }


            }

        } else if (holder1 is HashtagViewHolder) {
            (product?.run {
                // Inside run, `product` is the receiver, so the bare `bid_amount` and `ask_price`
                // below read the same post. A null entry binds nothing.
                val txtMyBidpopupgray = holder1.itemView.findViewById<TextView>(Id.txtMyBidpopupgrayHashtag)
                if (product!!.bid_rank>0){
                    txtMyBidpopupgray.text = product.bid_rank.toString()
                }else{
                    txtMyBidpopupgray.text = 'i'.toString()
                }
                val txtMyBidprice = holder1.itemView.findViewById<TextView>(Id.txtMyBidPriceHashtag)
                txtMyBidprice.text = formatNumberTwoToFourDecimals(bid_amount) + " " + activity.getString(R.string.itd)
                val txtTradeHashtag = holder1.itemView.findViewById<TextView>(Id.txtTradeHashtag)
                // The tags get a leading '#' here, and startHashtagActivity strips every '#'
                // before passing them on.
                txtTradeHashtag.text = "#" + product.post_hash_tags
                val txtAskingPriceValue = holder1.itemView.findViewById<TextView>(Id.txtAskingPriceValueHash)
                txtAskingPriceValue.text = formatNumberTwoToFourDecimals(ask_price) + " " + activity.getString(R.string.itd)
                val requestBuilder = Glide.with(activity as FragmentActivity).load(product.post_image).thumbnail(0.5f)
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_hashtag).dontAnimate())
                requestBuilder.into(holder1.itemView.findViewById<CircleImageView>(Id.imgHastagSent))
                val txtbuynows = holder1.itemView.findViewById<TextView>(Id.txtbuynowHashtag)


                if (product.ask_price==0.0){

                    txtbuynows.visibility=View.GONE

                }else{
                    txtbuynows.visibility=View.VISIBLE
                }
            })
        }
    }

    /**
     * Listeners are set once, when the holder is created, and read adapterPosition at tap time, so
     * they act on whichever post the recycled row currently shows.
     */
    inner class BidSentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // adapterPosition can be NO_POSITION (-1) while a layout is pending, so such taps are
            // ignored.
            view.findViewById<TextView>(Id.txtMyBidpopupgray).setOnClickListener(View.OnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) fetchHighestBids(adapterPosition) })
            view.findViewById<ImageView>(Id.img_trade_bid_sent).setOnClickListener(View.OnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@OnClickListener
                // A null entry opens the detail screen with an empty post id.
                activity.startActivity(PostDetailActivity.newIntentWithPostId(activity, posts[adapterPosition]?.post_id ?: ""))
            })
        }
    }

    /**
     * Both the image and the hashtag text open the hashtag screen for the post's tags.
     */
    inner class HashtagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<TextView>(Id.txtMyBidpopupgrayHashtag).setOnClickListener(View.OnClickListener { if (adapterPosition != RecyclerView.NO_POSITION) fetchHighestBids(adapterPosition) })
            itemView.findViewById<CircleImageView>(Id.imgHastagSent).setOnClickListener(View.OnClickListener {
                startHashtagActivity()
            })
            itemView.findViewById<TextView>(Id.txtTradeHashtag).setOnClickListener(View.OnClickListener {
                startHashtagActivity()
            })
        }

        private fun startHashtagActivity() {
            if (adapterPosition == RecyclerView.NO_POSITION) return

            val startPostDetailActivity = Intent(activity, HashtagActivity::class.java)

            // Removes every '#', so "#sale" becomes "sale". A null post or null tags put a null
            // extra.
            val replace:String? = posts[adapterPosition]?.post_hash_tags?.replace("#", "")


            startPostDetailActivity.putExtra("hastagName", replace)

            activity.startActivity(startPostDetailActivity)
        }
    }

    /**
     * Only shows the loading layout and has no binding.
     */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * The count includes the loading marker while it is shown.
     */
    override fun getItemCount(): Int {
        return posts.size
    }

    /**
     * Builds a dialog from the common template with the negative button and separator hidden, and
     * lists the bids through BidsAdapter. Tapping a bidder opens PublicProfileActivity with their
     * account id under "target_user_id".
     */
    private fun showCurrentBidsDialog(data: List<HighestBid>?) {
        val builder:AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle("CURRENT BIDS")
        val commentsview:View  = LayoutInflater.from(activity).inflate(R.layout.template_commondialog, null, false)
        val txtNegative = commentsview.findViewById<TextView>(Id.txtNegative)
        txtNegative.visibility=View.GONE
        val view_seperator = commentsview.findViewById<View>(Id.view_seperator)
        view_seperator.visibility=View.GONE
        builder.setView(commentsview)
        val bidsAdapter:BidsAdapter = BidsAdapter(data)
        builder.setAdapter(bidsAdapter, DialogInterface.OnClickListener { dialog, which ->
            val user_ide = (bidsAdapter.getBids() ?: emptyList())[which].account_id
            var intent:Intent = Intent(activity, PublicProfileActivity::class.java)
            intent.putExtra("target_user_id", user_ide)
            activity.startActivity(intent)
        })
        builder.create()
        val dialogmain:AlertDialog = builder.show()
        // The window exists once show() has returned.
        val window:Window = dialogmain.window!!
        window.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.dialog_inset))
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val listView:ListView = dialogmain.listView
        listView.setFooterDividersEnabled(false)
        listView.setDivider(ColorDrawable(ContextCompat.getColor(activity, R.color.socialSeperator)))
        // The divider is 2 pixels high.
        listView.dividerHeight = 2
        listView.overscrollFooter = ColorDrawable(0)
        val txtPositive = commentsview.findViewById<TextView>(Id.txtPositive)
        // The positive button belongs to the custom view, so it needs its own listener to close
        // the dialog.
        txtPositive.setOnClickListener(DismissClickListener(dialogmain))
    }

    /**
     * Returns before any request when the entry at that position is null. The call runs on the io
     * scheduler and is observed on the main thread. Progress is shown when the call is subscribed
     * and hidden on an error or on the first response. The dialog opens only for errCode 200, and
     * nothing is shown for any other code. The subscription is registered with the activity.
     */
    private fun fetchHighestBids(position: Int) {
        val post = posts[position]
        var call2= ApiUtils.getTradeService().getBidReceivedOnPost(post?.post_id ?: return).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).doOnSubscribe {
            activity.showProgress() }.doOnError {
            activity.hideProgress2() }.doOnNext {
            activity.hideProgress2() }
        activity.addDisposable(call2.subscribeWithResponse {
            if (it.errCode == 200) {
                showCurrentBidsDialog(it.data)
            }
        })
    }

    /**
     * Backs the dialog's list, and treats a null bid list as empty for both counting and lookup.
     */
    private class BidsAdapter(  private val bids:List<HighestBid>?) : BaseAdapter() {
        fun getBids(): List<HighestBid>? {
            return bids
        }

        override fun getCount(): Int {
            return (bids ?: emptyList()).size
        }

        override fun getItem(position: Int): Any {
            return getBidAt(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, view: View?, parent: ViewGroup): View {


            // A new row is inflated on each call, whatever is passed in `view`.
            var view1 =  LayoutInflater.from(parent.context).inflate(R.layout.item_current_bids, parent, false)


            view1.setBackground(parent.context.resources.getDrawable(R.drawable.dialog_inset))

            var highestBid = getBidAt(position)

            val txt_indexing = view1.findViewById<TextView>(Id.txt_indexing)
            // Positions are shown counting from 1.
            txt_indexing.text = (position + 1).toString()
              Glide.with(parent.context).load(getBidAt(position).account_image).thumbnail(1f).apply(RequestOptions()

                    .placeholder(R.drawable.default_profile_image).error(R.drawable.default_profile_image))
                    .into(view1.findViewById<CircleImageView>(Id.iv_current_bidders))
              val txtusernameValue = view1.findViewById<TextView>(Id.txt_username)
            txtusernameValue.text = highestBid.account_name
              val txtAccountHandle = view1.findViewById<TextView>(Id.txt_handle)
            txtAccountHandle.text = "@" + highestBid.account_handle
              val txt_itd_value = view1.findViewById<TextView>(Id.txt_itd_value)
            // Unlike the rows in the main list, the amount here is shown without the number
            // formatter.
            txt_itd_value.text = "" + highestBid.bid_amount + " " + parent.context.getString(R.string.itd)

            return view1;
        }

        fun getBidAt(position: Int): HighestBid {
            return (bids ?: emptyList())[position]
        }
    }

}
