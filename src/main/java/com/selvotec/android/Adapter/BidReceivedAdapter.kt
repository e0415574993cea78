/*
 * Shows a paged list of posts with their ask price and the highest bid received, drawn as a plain
 * row or a hashtag row depending on the trade tab, and a tap on the bid text fetches every bid on
 * that post and lists them in a dialog. Paging works through shared state: the scroll listener set
 * up in init calls listener.onDone as the end nears. It stops calling while isLoading or
 * reachedEnd is set. addLoadingFooter and removeLoadingFooter toggle isLoading around a null
 * footer entry, and addPosts appends a page. The bids dialog uses the private CurrentBidsAdapter
 * and DismissDialogListener.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.subscribeWithResponse
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The recycler view must already hold its layout manager when this adapter is built, because init
 * checks for it only once.
 */
class BidReceivedAdapter(
    val ctx: BaseActivity,
    private val recycler_view_bid_received: RecyclerView,
    private val fragment: Fragment,
    val listener: Callback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Null or any tab other than Hashtag gives row type 1. Changing it does not notify the
     * adapter, so rows already bound keep their layout until they are rebound.
     */
    private var tradeTab: TradesViewModel.TradeTabSwitch? = null


    /**
     * The setter keeps the list it is given, not a copy, and redraws every row. Null entries stand
     * for the loading footer.
     */
    var posts: MutableList<BidReceivedModel.Post?> = ArrayList()
        set(value) {
            field = value;
            notifyDataSetChanged()
        }

    /**
     * Both values are written and read only inside the scroll listener.
     */
    private var lastVisibleItem = 0
    private var totalItemCount = 0

    /**
     * True from addLoadingFooter until removeLoadingFooter. It holds back further onDone calls and
     * guards the footer removal.
     */
    private var isLoading: Boolean = false
    /**
     * With 20 items, onDone fires once the last visible position reaches 18, since 20 <= 18 + 2.
     */
    private val visibleThreshold = 2

    /**
     * This adapter never sets it. While it is true, the scroll listener stops asking for pages.
     */
    var reachedEnd: Boolean = false


    init {

        // With a null or non-linear layout manager no scroll listener is added, so no further
        // pages are ever requested.
        if (recycler_view_bid_received.layoutManager is LinearLayoutManager) {

            val linearLayoutManager = recycler_view_bid_received.layoutManager as LinearLayoutManager
            // Asks for the next page once the end of the list comes within visibleThreshold items
            recycler_view_bid_received.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(
                    recyclerView: RecyclerView,
                    dx: Int, dy: Int
                ) {
                    super.onScrolled(recyclerView, dx, dy)
                    totalItemCount = linearLayoutManager.itemCount
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                    // onDone does not set isLoading here, so it fires again on every scroll event
                    // that meets these conditions until addLoadingFooter runs.
                    if (!reachedEnd && !isLoading && totalItemCount > 0 && totalItemCount <= (lastVisibleItem + visibleThreshold) && listener != null) {
                        listener.onDone();
                    }
                }
            })
        }
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // The view types match getItemViewType: 0 is the footer, 1 is a plain row and 2 is a
        // hashtag row.
        return when (viewType) {
            0 -> {
                val view =
                    LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
                // This return leaves the function directly and gives the same result as the other
                // branches.
                return LoadingViewHolder(view)
            }

            1 -> {
                val view =
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.bid_received_row, parent, false)
                BidReceivedViewHolder(view)
            }
            2 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.bid_received_hashtag_row, parent, false)
                HashtagViewHolder(view)
            }
            else -> throw IllegalArgumentException("Invalid view type.")
        }

    }

    override fun getItemViewType(position: Int): Int {
        val isViewType = posts[position]

        // A null entry is the loading footer
        if (isViewType == null) {
            return 0
        } else {
            if (tradeTab == TradesViewModel.TradeTabSwitch.Hashtag) {
                return 2

            } else {
                return 1
            }
        }
    }

    override fun getItemCount(): Int {
        return posts.size
    }

    /**
     * Appends a null entry at the end. Calling it twice adds two footers, while
     * removeLoadingFooter removes only one.
     */
    fun addLoadingFooter() {
        isLoading = true
        posts.add(null)
        notifyItemInserted(posts.size - 1)

    }


    /**
     * Removes whatever the last entry is, so it must run while the footer is still last, before
     * addPosts appends the next page. With 11 entries and the footer at index 10, the size drops
     * to 10 and position 10 is reported as removed.
     */
    fun removeLoadingFooter() {
        if (isLoading) {
            posts.removeAt(posts.size - 1);
            notifyItemRemoved(posts.size)
        };
        isLoading = false
    }


    /**
     * Notifies only the new range. With 20 entries and 10 new posts, positions 20 to 29 are
     * reported as inserted.
     */
    fun addPosts(data: List<BidReceivedModel.Post>) {
        val insertRangeStart = this.posts.size
        this.posts.addAll(data)
        notifyItemRangeInserted(insertRangeStart, data.size)
    }

    /**
     * Leaves isLoading and reachedEnd unchanged.
     */
    fun clearPosts() {
        posts.clear()
        notifyDataSetChanged()
    }

    fun setTradeTabSwitch(tabSwitch: TradesViewModel.TradeTabSwitch?) {
        this.tradeTab = tabSwitch
    }

    /**
     * Footer holders match neither branch, so nothing is bound for them.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val post = posts[position]

        if (holder is BidReceivedViewHolder) {
            holder.itemView.findViewById<TextView>(ViewIds.Id.txtMyAskPrice).text =
                "${post?.ask_price?.formatNumberTwoToFourDecimals()} ${ctx.getString(R.string.itd)}"

            holder.itemView.findViewById<TextView>(ViewIds.Id.txtHighestBidPrice).text =
                "${post?.bid_received?.formatNumberTwoToFourDecimals()} ${
                    ctx.getString(
                        R.string.itd
                    )
                }"

            // Glide is tied to ctx, so the load follows that activity's lifecycle. It draws a
            // half-size thumbnail first and caches both the source and the resized image on disk.
            Glide
                .with(ctx)
                .load(post?.post_image)
                .thumbnail(0.5f)
                .apply(
                    RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.default_img)
                        .dontAnimate()
                )
                .into(holder.itemView.findViewById<ImageView>(ViewIds.Id.img_trade_bid_received))
        } else if (holder is HashtagViewHolder) {


            holder.itemView.findViewById<TextView>(ViewIds.Id.txtMyAskPriceHashtag).text =
                "${post?.ask_price?.formatNumberTwoToFourDecimals()} ${ctx.getString(R.string.itd)}"

            holder.itemView.findViewById<TextView>(ViewIds.Id.txtHighBidPriceHashtag).text =
                "${post?.bid_received?.formatNumberTwoToFourDecimals()} ${
                    ctx.getString(
                        R.string.itd
                    )
                }"

            // A "#" is added in front of the stored tags. openHashtagActivity strips "#" again
            // before passing the tag on.
            holder.itemView.findViewById<TextView>(ViewIds.Id.txtTradeHashtag).text =
                "#${post?.post_hash_tags}"


            Glide
                .with(ctx)
                .load(post?.post_image)
                .thumbnail(0.5f)
                .apply(
                    RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.default_hashtag)
                        .dontAnimate()
                )
                .into(holder.itemView.findViewById<de.hdodenhof.circleimageview.CircleImageView>(
                    ViewIds.Id.imgHastagReceived
                ))
        }

    }

    /**
     * Its listeners are set once, when the holder is created, and each one looks up its post by
     * position at click time.
     */
    inner class BidReceivedViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            itemView.findViewById<TextView>(ViewIds.Id.txtBidReceived).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    // adapterPosition is read at click time, so it follows inserts and removals
                    // made after binding. It is NO_POSITION (-1) while a layout is pending, so such
                    // taps are ignored.
                    if (adapterPosition != RecyclerView.NO_POSITION) loadHighestBids(adapterPosition)
                }
            })

            itemView.findViewById<ImageView>(ViewIds.Id.img_trade_bid_received)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Opens the post detail screen for the post at the clicked position.
                        if (adapterPosition == RecyclerView.NO_POSITION) return
                        ctx.startActivity(
                            PostDetailActivity.newIntentWithPostId(
                                ctx,
                                posts.get(adapterPosition)?.post_id.toString()
                            )
                        )
                    }
                })
        }
    }


    /**
     * A tap on the image or on the tag text opens the hashtag screen, and a tap on the bid text
     * loads the bids.
     */
    inner class HashtagViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {

            itemView.findViewById<de.hdodenhof.circleimageview.CircleImageView>(
                ViewIds.Id.imgHastagReceived
            ).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    openHashtagActivity()
                }
            })

            itemView.findViewById<TextView>(ViewIds.Id.txtTradeHashtag).setOnClickListener(object :
                View.OnClickListener {
                override fun onClick(v: View?) {
                    openHashtagActivity()
                }
            })

            itemView.findViewById<TextView>(ViewIds.Id.txtBidReceivedHashtag)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        if (adapterPosition != RecyclerView.NO_POSITION) loadHighestBids(adapterPosition)
                    }
                })
        }

        /**
         * The "hastagName" extra carries the tags with every "#" removed, so "#art" becomes "art".
         */
        private fun openHashtagActivity() {
            if (adapterPosition == RecyclerView.NO_POSITION) return
            val intent = Intent(ctx, HashtagActivity::class.java)
            intent.putExtra(
                "hastagName",
                posts[adapterPosition]?.post_hash_tags?.replace("#", "")
            )
            ctx.startActivity(intent)
        }
    }

    inner class LoadingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)


    /**
     * The position must be a valid index into posts. For a null entry or a null post_id the elvis
     * return leaves before any request is made. The request runs on the io scheduler and its
     * results arrive on the main thread. The progress indicator is shown on subscribe and hidden
     * on either a result or an error. The disposable is handed to ctx.addDisposable.
     */
    fun loadHighestBids(position: Int) {
        var disposable = ApiUtils.getTradeService()
            .getBidReceivedOnPost(postId = posts.get(position)?.post_id ?: return)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .doOnSubscribe {
                ctx.showProgress()
            }
            .doOnError {
                ctx.hideProgress2()
            }
            .doOnNext {
                ctx.hideProgress2()
            }
            .subscribeWithResponse<List<BidReceivedModel.Post.HighestBid>> {
                // Any other errCode shows no dialog and no message.
                if (it.errCode == 200) {
                    showBidsDialog(it.data)
                }

            }
        ctx.addDisposable(disposable)
    }

    /**
     * A null list is shown as an empty dialog. The negative button and the separator are hidden,
     * so only the positive button stays visible.
     */
    private fun showBidsDialog(bids: List<BidReceivedModel.Post.HighestBid>?) {
        val alertDialogBuilder = AlertDialog.Builder(ctx)
        alertDialogBuilder.setTitle("CURRENT BIDS")
        val view = LayoutInflater.from(ctx).inflate(
            R.layout.template_commondialog,
            null, false
        )
        val cancelTextView = view.findViewById<TextView>(ViewIds.Id.txtNegative)
        cancelTextView.visibility = View.GONE


        val view_seperator = view.findViewById<View>(ViewIds.Id.view_seperator)
        view_seperator.visibility = View.GONE

        alertDialogBuilder.setView(view)

        val adapter = CurrentBidsAdapter(bids ?: kotlin.collections.emptyList())
        // Tapping a bid opens the bidder's public profile with account_id under "target_user_id".
        // AlertDialog closes list dialogs itself after an item click.
        alertDialogBuilder.setAdapter(adapter, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

                val clickedBid = adapter.getBid(which)

                val bidderId = clickedBid.account_id
                val intent = Intent(ctx, PublicProfileActivity::class.java)
                intent.putExtra(
                    "target_user_id",
                    bidderId
                )

                ctx.startActivity(intent)
            }

        })
        alertDialogBuilder.create()
        // show() returns the dialog that is displayed. Its window and list view are adjusted after
        // this call, once they exist.
        val alertDialog = alertDialogBuilder.show()

        alertDialog.window?.setBackgroundDrawable(ctx.resources.getDrawable(R.drawable.dialog_inset))
        alertDialog.window?.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        // With footer dividers off and a transparent overscroll footer, no line is drawn below the
        // last bid. dividerHeight is given in pixels.
        alertDialog.listView.setFooterDividersEnabled(false)

        val listView = alertDialog.listView
        val divider = ColorDrawable(ContextCompat.getColor(ctx, R.color.socialSeperator))
        listView.divider = divider
        listView.dividerHeight = 2
        listView.overscrollFooter = ColorDrawable(Color.TRANSPARENT);
        val currentBidsComplete =
            view.findViewById<TextView>(ViewIds.Id.txtPositive)
        // The positive button in the template closes the dialog.
        currentBidsComplete.setOnClickListener(DismissDialogListener(alertDialog))
    }


    /**
     * Each getView call inflates a fresh row and ignores convertView. parent must be non-null,
     * because of the !! below.
     */
    private class CurrentBidsAdapter(val bids: List<BidReceivedModel.Post.HighestBid>) :
        BaseAdapter() {


        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            val view = LayoutInflater.from(parent?.context).inflate(
                R.layout.item_current_bids,
                parent, false
            )

            view.setBackground(parent!!.context.resources.getDrawable(R.drawable.dialog_inset))
            val bid = getBid(position)

            // Numbering starts at 1, so the first bid shows "1".
            view.findViewById<TextView>(ViewIds.Id.txt_indexing).text =
                (position + 1).toString()

            // The default profile image shows while the picture loads and also when the load
            // fails.
            Glide
                .with(parent.context)
                .load(getBid(position).account_image)
                .thumbnail(1.0f)
                .apply(
                    RequestOptions().placeholder(R.drawable.default_profile_image)
                        .error(R.drawable.default_profile_image)
                )
                .into(view.findViewById<CircleImageView>(ViewIds.Id.iv_current_bidders))

            view.findViewById<TextView>(ViewIds.Id.txt_username).text =
                bid.account_name

            view.findViewById<TextView>(ViewIds.Id.txt_handle).text =
                "@${bid.account_handle}"


            view.findViewById<TextView>(ViewIds.Id.txt_itd_value).text =
                "${bid.bid_amount} ${parent.context.getString(R.string.itd)}"

            return view
        }

        override fun getItem(position: Int): Any {

            return getBid(position)
        }

        /**
         * The position serves as the item id, so ids change whenever the bid list changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return bids.size
        }

        /**
         * List.get throws for a position outside 0 until bids.size.
         */
        fun getBid(position: Int): BidReceivedModel.Post.HighestBid {
            return bids.get(position)
        }

    }

    companion object

}
