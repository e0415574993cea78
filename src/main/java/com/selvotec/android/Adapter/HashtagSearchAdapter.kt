/*
 * Shows a paged list of hashtag search results. Each row has an image, a keyword, a formatted
 * count and an action button. Items come through the paging diff callback, which matches rows by
 * keyword_id and redraws a row when the whole item differs. The TradeMetric given at construction
 * picks the count label for every row. Taps open HashtagActivity or BuyNowAnalyticsActivity with
 * the keyword minus its '#' characters, and the row's is_sold value decides which one the button
 * opens.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.General.BuyNowAnalyticsActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Fragment.Trade.SearchHashtagFragment
import com.selvotec.android.Model.HashtagFilterModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberTwoDecimals

class HashtagSearchAdapter(
        val baseActivity: BaseActivity,
        private val hashtagType: SearchHashtagFragment.TradeMetric
) : PagedListAdapter<HashtagFilterModel.HashtagFilterList, RecyclerView.ViewHolder>(diffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Inflates each row from template_tradekeyword_search with attachToRoot false, so
        // RecyclerView attaches the view itself.
        return HashtagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.template_tradekeyword_search, parent, false))
    }

    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        // The !! requires that the item at this position is loaded by the time the row is bound.
        val hashtagFilter = getItem(position)!!
        // Glide first shows a thumbnail at 20% of full size, caches on disk with
        // DiskCacheStrategy.ALL, and shows default_hashtag until the image arrives.
        Glide.with(baseActivity).load(hashtagFilter.post_image).thumbnail(0.2f).apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_hashtag).fitCenter().dontAnimate()).into(viewholder.itemView.findViewById<ImageView>(ViewIds.Id.imgSearchKeyword))
        viewholder.itemView.findViewById<TextView>(ViewIds.Id.txtSearchKeywordName).text =  hashtagFilter.keyword
        viewholder.itemView.findViewById<TextView>(ViewIds.Id.txtNoOfPostValue).text =  formatNumberTwoDecimals(hashtagFilter.count)
        // Only TradeMetric.post shows "Posts:". Every other metric value shows "Interactions:".
        viewholder.itemView.findViewById<TextView>(ViewIds.Id.txtNoOfPost).text = when (hashtagType) {
            SearchHashtagFragment.TradeMetric.post -> "Posts:"
            else -> "Interactions:"
        }
        // An is_sold of 0 labels the button "BUY NOW". Any other value labels it "TRADE NOW".
        viewholder.itemView.findViewById<TextView>(ViewIds.Id.viewTrade).text = if(hashtagFilter.is_sold==0) "Buy Now".toUpperCase() else "Trade Now".toUpperCase()
    }

    /**
     * Listeners are set once, when the holder is created. They read getItem(adapterPosition) at
     * tap time, so a recycled holder acts on the row it currently shows.
     */
    inner class HashtagViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
        init {
            // When is_sold is 1, this opens HashtagActivity with the extra "hastagName". Otherwise
            // it opens BuyNowAnalyticsActivity with "keyword" and "post_id". For example, the
            // keyword "#gold" is sent as "gold".
            view.findViewById<TextView>(ViewIds.Id.viewTrade).setOnClickListener { baseActivity.startActivity(if(getItem(adapterPosition)?.is_sold==1)Intent(baseActivity, HashtagActivity::class.java).putExtra("hastagName", getItem(adapterPosition)?.keyword?.replace("#","")) else Intent(baseActivity,BuyNowAnalyticsActivity::class.java).putExtra("keyword",getItem(adapterPosition)?.keyword?.replace("#","")).putExtra("post_id",getItem(adapterPosition)?.post_id)) }
            view.findViewById<ImageView>(ViewIds.Id.imgSearchKeyword).setOnClickListener(this)
            view.findViewById<TextView>(ViewIds.Id.txtSearchKeywordName).setOnClickListener(this)
        }

        /**
         * The image and the keyword name both open HashtagActivity for the row's keyword, whatever
         * is_sold holds.
         */
        override fun onClick(view: View?) {
            when (view?.id) {
                R.id.imgSearchKeyword,R.id.txtSearchKeywordName -> {
                    baseActivity.startActivity(Intent(baseActivity, HashtagActivity::class.java).putExtra("hastagName",getItem(adapterPosition)?.keyword?.replace("#","")))
                }
            }
        }

    }

    companion object {
        /**
         * Rows keep their identity by keyword_id, so a changed count or image for the same keyword
         * updates that row in place.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<HashtagFilterModel.HashtagFilterList>() {
            override fun areItemsTheSame(oldItem: HashtagFilterModel.HashtagFilterList, newItem: HashtagFilterModel.HashtagFilterList) = oldItem.keyword_id == newItem.keyword_id
            override fun areContentsTheSame(oldItem: HashtagFilterModel.HashtagFilterList, newItem: HashtagFilterModel.HashtagFilterList) = oldItem == newItem
        }
    }
}
