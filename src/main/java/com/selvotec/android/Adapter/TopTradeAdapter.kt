/*
 * Feeds an ExpandableListView where each group is a TradeSummaryModel taken in order from
 * `groups`, and its children are the TopTradeChilds list stored under that same model in
 * `groupedTrades`. Group rows show the capitalised title, a compact count and an icon picked by
 * title; tapping one collapses it, or reports the expansion to onFilterListner and then expands
 * it. Child rows are either a WebView that loads the child's url with auth headers (groups "users"
 * and "posts") or a ranked row whose label, value format and click targets depend on the group
 * title and on `mode`. Callers must fill `groups` and `groupedTrades` with matching keys before
 * the list binds rows.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.TradeStatsActivity
import com.selvotec.android.Constants.Constants
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.Trade.TopTradeChilds
import com.selvotec.android.Model.Trade.TradeSummaryModel
import com.selvotec.android.R
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals

/**
 * `mode` selects what a trade row shows and opens: 1 shows keywords, any other value shows user
 * names; on image tap, 0 opens post details and any other value opens a hashtag screen.
 */
class TopTradeAdapter(
    private val mode: Int ,
    private val context: Context,
    private val expandableListView: ExpandableListView,
    private val onFilterListner: ((Int, Int) -> Unit) ) :
    BaseExpandableListAdapter() {

    /**
     * The child type ids 0, 1 and 2 stay inside the 0 until getChildTypeCount() range that the
     * list's view recycling requires.
     */
    private var typeWebView: Int = 0
    /**
     * Shared across getChildView calls; each call overwrites it with a reused or newly inflated
     * row before filling it, so it holds no state between rows.
     */
    private var childView: View? = null
    private val typePosts: Int = 1
    private val typeTrades: Int = 2

    /**
     * Children are found by using the group's summary model as the key, so every model in `groups`
     * needs an entry here; a missing key gives zero children.
     */
    var groupedTrades: LinkedHashMap<TradeSummaryModel, List<TopTradeChilds>> =
        LinkedHashMap()

    /**
     * Each range carries a short `code` string.
     */
    enum class TimeRange(val code: String) {
        Day("d"),
        Weekly("w"),
        Monthly("m"),
        Yearly("y"),
        All("all")
    }

    /**
     * List order sets the group positions used by every other method here.
     */
    var groups: MutableList<TradeSummaryModel> = ArrayList()
    var selectedPosition = -1

    override fun getGroupCount(): Int {
        return groups.size
    }

    /**
     * The type depends only on the group title, e.g. "posts" gives 0 (WebView layout) while
     * "likes" gives 2 (trade row); every child in a group gets the same type.
     */
    override fun getChildType(groupPosition: Int, childPosition: Int): Int {
        return when (getSummary(groupPosition).title) {
            "users" -> typeWebView
            "posts" -> typeWebView
            else -> typeTrades
        }
    }

    fun getSummary(position: Int): TradeSummaryModel {
        return groups[position]
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        var view = convertView
        // A recycled group view is reused as is; only a missing one is inflated.
        if (view == null) {
            val inflater =
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.template_top_trade_group, parent, false)
        }

        // Expanded groups get the minus icon and a top-rounded background so they join their
        // children visually; collapsed groups get the plus icon and a fully rounded background.
        if (isExpanded) {
            view?.findViewById<ImageView?>(Id.imgTradeOpen)?.setImageResource(R.drawable.ic_minus_black)
            view?.findViewById<ConstraintLayout?>(Id.constraintTopTrade)
                ?.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_top_corners))
        } else {
            view?.findViewById<ImageView?>(Id.imgTradeOpen)?.setImageResource(R.drawable.new_add_black)
            view?.findViewById<ConstraintLayout>(Id.constraintTopTrade)
                ?.background = ContextCompat.getDrawable(context, R.drawable.bg_expan_full)
        }
        // The listener is attached again on every bind and captures this bind's isExpanded and
        // groupPosition, so a tap acts on the state shown when the row was drawn. Only expanding
        // calls onFilterListner, with 4 and the group position, before expandGroup.
        view?.findViewById<ConstraintLayout>(Id.constraintTopTrade)?.setOnClickListener {
            if (isExpanded) {
                expandableListView.collapseGroup(groupPosition)
            } else {
                onFilterListner.invoke(4, groupPosition)
                expandableListView.expandGroup(groupPosition)
            }
        }

        val trade = getSummary(groupPosition)

        // Upper-cases the first letter, e.g. "likes" shows as "Likes".
        view?.findViewById<TextView?>(R.id.lblTradeTitle)?.text = trade.title?.let { it.capitalize() }
        view?.findViewById<TextView?>(Id.lblTradeValue)?.text = trade.count?.formatCompactCount()
        view?.findViewById<ImageView?>(Id.imgtoptrades)?.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        view?.findViewById<ImageView?>(Id.imgtoptrades)?.setImageResource(
            when (trade.title) {
                "users" -> R.drawable.ic_owners
                "trades" -> R.drawable.ic_top_trade
                "posts" -> R.drawable.ic_top_post
                "likes" -> R.drawable.ic_like_unfilled
                "shares" -> R.drawable.ic_share_feed
                "comments" -> R.drawable.ic_comment
                "ask" -> R.drawable.ic_help_center
                "bids" -> R.drawable.ic_bid
                else -> R.drawable.ic_trade
            }
        )


        return view
    }

    /**
     * Uses the same model-keyed lookup as getChild, returning 0 when the group has no list.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return groupedTrades[groups[groupPosition]]?.size ?: 0
    }

    override fun getGroup(groupPosition: Int): Any {
        return getSummary(groupPosition)
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // childPosition must be below getChildrenCount for this group; any other index makes the
        // list lookup throw.
        return (groupedTrades[groups[groupPosition]] ?: emptyList()).get(childPosition)
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Both branches give the position itself, so child 0 has id 0 and child 3 has id 3; ids
        // repeat across groups, which hasStableIds() returning false allows.
        return if (childPosition == 0) 0 else childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }


    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {

        // The cast requires every stored child to be a TopTradeChilds.
        val trade: TopTradeChilds? = getChild(groupPosition, childPosition) as TopTradeChilds
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val curType: Int = getChildType(groupPosition, childPosition)

        // Reuse the recycled view only when it has the same child type
        if (convertView != null && convertView.tag == curType) {
            childView = convertView
        } else {


            // A fresh row is tagged with its type so a later call can check the tag before reusing
            // it for the same layout.
            if (curType === typeWebView) {
                childView = inflater.inflate(R.layout.templatewebview, parent, false)
                childView?.tag = curType
            } else if (curType === typePosts) {
                childView =
                    inflater.inflate(R.layout.template_top_trade_posts_items, parent, false)
                childView?.tag = curType
            } else if (curType === typeTrades) {
                childView = inflater.inflate(R.layout.template_top_trade_items, parent, false)
                childView?.tag = curType
            }
        }

        if (curType === typeWebView) {
            // The page is reloaded on every bind, including when a recycled WebView row is reused.
            loadWebView(
                childView?.findViewById(Id.webviewtrade),
                trade?.url
            )

        } else if (curType === typePosts) {

            childView?.findViewById<TextView>(Id.lblPost)?.setText(null)

            childView?.findViewById<TextView>(Id.lblPostValues)?.setText(
                java.lang.String.valueOf(
                    null as Any?
                )
            )

        } else if (curType === typeTrades) {

            // In mode 1 the name field shows the keyword with a hash prefix, e.g. keyword "sale"
            // shows "#sale", and the caption reads "Keyword".
            if (mode == 1) {
                childView?.findViewById<TextView?>(Id.txtOwnerName)
                    ?.setText("#" + trade?.keyword)
                childView?.findViewById<TextView?>(Id.lblPosted)?.setText("Keyword")

            }else{
                childView?.findViewById<TextView?>(Id.txtOwnerName)
                    ?.setText(trade?.user_name)
            }
            //Trades

            childView?.findViewById<TextView?>(Id.lblPosted)
                ?.setVisibility(View.VISIBLE)
            // Rank is shown after a fixed prefix, e.g. rank 3 gives "Rank : 3".
            childView?.findViewById<TextView?>(Id.txtRank)
                ?.setText("Rank : ".plus(trade?.rank.toString()))
            // The caption follows the group title; titles not listed leave it blank.
            childView?.findViewById<TextView?>(Id.lblTotalLikes)?.text =
                when (getSummary(groupPosition).title) {
                    "trades" -> "Most Valued Post"
                    "top_interactions" -> "Total Interactions"
                    "likes" -> "Total Likes"
                    "shares" -> "Total Shares"
                    "comments" -> "Total Comments"
                    "ask" -> "Highest Ask"
                    "bids" -> "Highest Bid"
                    "numbers_of_hashtag" -> "Numbers of Hashtag"
                    "keyword" -> "Total Interactions"
                    else -> ""
                }
            // Count groups convert value to Long and compact it; "ask" and "bids" show value with
            // two to four decimals followed by the R.string.itd text; "keyword" and unknown titles
            // show nothing.
            childView?.findViewById<TextView?>(Id.txtTotalLikes)?.text =
                when (getSummary(groupPosition).title) {
                    "trades" -> trade?.value?.toLong()?.formatCompactCount()
                    "top_interactions" -> trade?.value?.toLong()?.formatCompactCount()
                    "likes" -> trade?.value?.toLong()?.formatCompactCount()
                    "shares" -> trade?.value?.toLong()?.formatCompactCount()
                    "comments" -> trade?.value?.toLong()?.formatCompactCount()
                    "ask" -> trade?.value?.formatNumberTwoToFourDecimals() + " " + context.getString(
                        R.string.itd
                    )

                    "bids" -> trade?.value?.formatNumberTwoToFourDecimals() + " " + context.getString(
                        R.string.itd
                    )
                    "numbers_of_hashtag" -> trade?.value?.toLong()?.formatCompactCount()

                    "keyword" -> ""
                    else -> ""
                }
            // default_img shows while loading and when the load fails; results are kept in the
            // disk cache.
            val requestOptions = RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop()
                .error(R.drawable.default_img)
                .placeholder(R.drawable.default_img)
            // The second apply adds dontAnimate on top of the first options, and the `!!` requires
            // the trade row layout to contain imgTraded.
            Glide.with(context)
                .load(Uri.parse(trade?.post_image ?: ""))
                .apply(requestOptions)
                .thumbnail(0.5f)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.default_img).dontAnimate())
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .into(childView?.findViewById<ImageView>(Id.imgTraded)!!)


            // "View all" opens the stats screen for this group's title and the current mode.
            childView?.findViewById<TextView?>(Id.tvViewAll)?.setOnClickListener {
                context.startActivity(
                    Intent(context, TradeStatsActivity::class.java)
                        .putExtra("tradeTitle", groups[groupPosition].title)
                        .putExtra("statValue", mode)

                )
            }

            // Mode 0 opens the post by post_id, falling back to an empty id; other modes open the
            // hashtag screen with the child's keyword.
            childView?.findViewById<ImageView?>(Id.imgTraded)?.setOnClickListener {
                if (mode == 0)
                    context.startActivity(
                        PostDetailActivity.newIntentWithPostId(
                            context, trade?.post_id ?: ""
                        )
                    )
                else
                    context.startActivity(
                        Intent(context, HashtagActivity::class.java)
                            .putExtra("hastagName", trade?.keyword)

                    )

            }
        }

        // The last child gets bottom-rounded corners that close the card opened by the group's
        // top-rounded background, and it is the only row showing "View all". The divider height is
        // set on the whole list, so whichever row was bound last decides it.
        if (isLastChild) {
            expandableListView.setDividerHeight(0)
            childView?.background = ContextCompat.getDrawable(context, R.drawable.bg_bottom_corners)
            childView?.findViewById<TextView?>(Id.tvViewAll)?.visibility = View.VISIBLE
        } else {
            childView?.findViewById<TextView?>(Id.tvViewAll)?.visibility = View.GONE
            expandableListView.setDividerHeight(1)

        }

        return childView
    }

    /**
     * Turns off scrollbars, enables JavaScript, wide viewport and DOM storage, then loads the url
     * with request headers; every step is skipped when the row has no WebView.
     */
    private fun loadWebView(webviewtrade: WebView?, url: String?) {
        webviewtrade?.setVerticalScrollBarEnabled(false)
        webviewtrade?.setHorizontalScrollBarEnabled(false)
        // Enable JavaScript
        webviewtrade?.settings?.setJavaScriptEnabled(true)
        webviewtrade?.settings?.setUseWideViewPort(true)
        webviewtrade?.settings?.setDomStorageEnabled(true)

        // Headers carry the stored auth token, the device id, and the device id followed by the
        // current millisecond time, so two loads get different request ids unless they happen in
        // the same millisecond.
        val androidId = Constants.deviceId(context)
        val additionalHeaders: HashMap<String, String> = HashMap()
        additionalHeaders["Authorization"] = AppPreferences.getEncryptedString(
            context, Constants.X_AUTH_TOKEN
        )
        additionalHeaders["x-mac-token"] = androidId
        additionalHeaders["x-request-id"] = androidId + System.currentTimeMillis()

        webviewtrade?.loadUrl(url, additionalHeaders)

        // Focus is requested after loading so the page can take touch and key input inside the
        // list.
        webviewtrade?.setFocusableInTouchMode(true)
        webviewtrade?.requestFocus()
    }

    /**
     * Every child reports itself selectable, so the list delivers clicks to all rows.
     */
    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Matches the three type ids declared above.
     */
    override fun getChildTypeCount(): Int {
        return 3
    }
}
