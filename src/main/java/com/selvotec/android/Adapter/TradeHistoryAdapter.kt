/*
 * Shows a paged trade history of posts that were bought or sold, in one of two row layouts, with a
 * loading row at the end. Paging starts from a scroll listener set up in init. When the user
 * scrolls near the end, it calls the callback's onDone, unless finished is set or a load is in
 * progress. The caller is expected to call showLoading, then appendItems with the new page, then
 * hideLoading. The loading row is a null entry in items, and getItemViewType maps it to the
 * spinner layout. Taps on a row's image open the post or the hashtag screen.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Intent
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.BidHistoryModel
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.formatTimestamp
import com.selvotec.android.utils.linkifyMentions
import de.hdodenhof.circleimageview.CircleImageView

class TradeHistoryAdapter(private val host: BaseActivity, recyclerViewHistory: RecyclerView,
                          callback: Callback?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Number of rows from the end at which the next page is requested.
     */
    private val threshold = 2
    private var lastVisiblePosition = 0
    private var firstVisiblePosition = 0
    private var loading = false
    var finished = false
    var tabSwitch : TradesViewModel.TradeTabSwitch ?= null

    init {
        @Suppress("NAME_SHADOWING")
        if (recyclerViewHistory.layoutManager is LinearLayoutManager) {
            val layoutManager = recyclerViewHistory.layoutManager as LinearLayoutManager
            recyclerViewHistory.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(view, dx, dy)
                    // Despite the name, this holds the layout manager's total item count, and the
                    // check below compares it with the last visible position.
                    firstVisiblePosition = layoutManager.itemCount
                    lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
                    if (!finished && !loading) {
                        // With 20 items and the last visible position at 18, 20 <= 18 + 2 holds,
                        // so onDone fires. It fires again on every scroll event until loading or
                        // finished is set. A count of 0 never triggers it.
                        if (firstVisiblePosition > 0 && firstVisiblePosition <= lastVisiblePosition + threshold) {
                            callback?.onDone()
                        }
                    }
                }
            })
        }
    }

    /**
     * Assigning a new list keeps a reference to it and redraws everything. appendItems,
     * showLoading and hideLoading later change this same list in place.
     */
    var items: MutableList<BidHistoryModel.Post?> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_LOADING -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
                LoadingViewHolder(view)
            }
            VIEW_TYPE_NORMAL -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.trade_history_grid, parent, false)
                TradeViewHolder(view)
            }
            VIEW_TYPE_HASHTAG -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.trade_histrory_hashtag_list, parent, false)
                HashtagViewHolder(view)
            }
            else -> {
                // Only 0, 1 and 2 are produced by getItemViewType, so any other value here means
                // the two are out of step.
                throw IllegalArgumentException("Invalid view type.")
            }
        }
    }

    /**
     * Appends a null placeholder, which getItemViewType turns into the loading row. It also sets
     * loading, which stops the scroll listener from requesting another page.
     */
    fun showLoading() {
        loading = true
        items.add(null)
        notifyItemInserted(items.size - 1)
    }

    /**
     * Removes the last entry only if showLoading added it. After removeAt, items.size equals the
     * index the placeholder had, so that index is passed to notifyItemRemoved.
     */
    fun hideLoading() {
        if (loading) {
            items.removeAt(items.size - 1)
            notifyItemRemoved(items.size)
        }
        loading = false
    }

    /**
     * Should be called after hideLoading. Otherwise the new rows go after the null placeholder and
     * the loading row stays in the middle of the list.
     */
    @Suppress("NAME_SHADOWING")
    fun appendItems(data: List<BidHistoryModel.Post>) {
        val insertionPosition = items.size
        items.addAll(data)
        notifyItemRangeInserted(insertionPosition, data.size)
    }

    @Suppress("NAME_SHADOWING")
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * The holder type was picked from the same position by getItemViewType, so null entries reach
     * neither branch and loading rows are left unbound.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TradeViewHolder) {
            items[position]?.let {
                Glide.with(host)
                        .load(it.post_image)
                        .thumbnail(1f)
                        .apply(RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.default_img)
                                .dontAnimate())
                        .into(holder.imageView)
                holder.tradeTypeView.movementMethod = LinkMovementMethod.getInstance()
                // Any type other than purchased, in any letter case, is shown as a sale.
                // linkifyMentions turns the @handle into a link, which LinkMovementMethod makes
                // clickable.
                if (it.type.equals(PostType.purchased.toString(), ignoreCase = true)) {
                    holder.tradeTypeView.text = "Purchased from\n@${it.account_handle}".linkifyMentions(host)
                } else {
                    holder.tradeTypeView.text = "Sold to\n@${it.account_handle}".linkifyMentions(host)
                }
                holder.priceView.text = "${it.buy_price.toDouble().formatNumberTwoToFourDecimals()} ${host.getString(R.string.itd)}"
                // created_at is converted with toLong, so a value that is not a whole number
                // throws here.
                holder.dateView.text = it.created_at.toLong().formatTimestamp()
            }
        } else if (holder is HashtagViewHolder) {
            items[position]?.let {
                Glide.with(host)
                        .load(it.post_image)
                        .thumbnail(1f)
                        .apply(RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(R.drawable.default_hashtag)
                                .dontAnimate())
                        .into(holder.itemView.findViewById<CircleImageView>(ViewIds.Id.imgHastagHistory))
                holder.itemView.findViewById<TextView>(ViewIds.Id.purchaseHashtagtype).movementMethod = LinkMovementMethod.getInstance()
                if (it.type.equals(PostType.purchased.toString(), ignoreCase = true)) {
                    holder.itemView.findViewById<TextView>(ViewIds.Id.purchaseHashtagtype).text = "Purchased from\n@${it.account_handle}".linkifyMentions(host)
                } else {
                    holder.itemView.findViewById<TextView>(ViewIds.Id.purchaseHashtagtype).text = "Sold to\n@${it.account_handle}".linkifyMentions(host)
                }
                holder.itemView.findViewById<TextView>(ViewIds.Id.purchaseHashtagmnt).text = "${it.buy_price.toDouble().formatNumberTwoToFourDecimals()} ${host.getString(R.string.itd)}"
                holder.itemView.findViewById<TextView>(ViewIds.Id.txtTradeHashtag).text = "#${it.post_hash_tags}"
                holder.itemView.findViewById<TextView>(ViewIds.Id.purchaseHashtagdate).text = it.created_at.toLong().formatTimestamp()
            }
        }
    }

    /**
     * The null check comes first, so the loading row shows in both tabs. Changing tabSwitch does
     * not rebind rows already on screen until the adapter is notified.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items[position] == null) {
            VIEW_TYPE_LOADING
        } else if (tabSwitch == TradesViewModel.TradeTabSwitch.Hashtag) {
            VIEW_TYPE_HASHTAG
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Only the image is registered as a click target, so taps on the text do not open the post.
     */
    inner class TradeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
            View.OnClickListener {
        val tradeTypeView : TextView = itemView.findViewById(ViewIds.Id.purchasetype)
        val priceView : TextView = itemView.findViewById(ViewIds.Id.purchaseamnt)
        val dateView : TextView = itemView.findViewById(ViewIds.Id.purchasedate)
        val imageView : ImageView = itemView.findViewById(ViewIds.Id.img_trade_bid_history)
        /**
         * A null entry at the clicked position sends an empty post id.
         */
        override fun onClick(v: View) {
            host.startActivity(PostDetailActivity.newIntentWithPostId(host, items[adapterPosition]?.post_id
                    ?: ""))
        }

        init {
            itemView.findViewById<ImageView>(ViewIds.Id.img_trade_bid_history).setOnClickListener(this)
        }
    }

    inner class HashtagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private fun openHashtagActivity() {
            val intent = Intent(host, HashtagActivity::class.java)
            // Every "#" is removed before the name is passed under the "hastagName" extra.
            intent.putExtra("hastagName", items[adapterPosition]?.post_hash_tags?.replace("#", ""))
            host.startActivity(intent)
        }

        init {
            itemView.findViewById<CircleImageView>(ViewIds.Id.imgHastagHistory).setOnClickListener {
                openHashtagActivity()
            }
            itemView.findViewById<TextView>(ViewIds.Id.txtTradeHashtag).setOnClickListener {
                openHashtagActivity()
            }
        }
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * VIEW_TYPE_LOADING must stay distinct from the other two, since null rows are told apart only
     * by this value.
     */
    companion object {
        private const val VIEW_TYPE_NORMAL = 1
        private const val VIEW_TYPE_HASHTAG = 2
        private const val VIEW_TYPE_LOADING = 0
    }
}
