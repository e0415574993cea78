/*
 * Shows a paged list of top-ranked entries as cards, each with an owner name or hashtag keyword, a
 * rank, a value and an image. The mode flag switches between post entries and keyword entries,
 * both when binding and when the image is tapped. tradeTitle, compared in lower case, picks the
 * value label once per view holder and the value format on every bind. The diff callback lets
 * PagedListAdapter update rows in place as pages arrive.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Context
import android.content.Intent
import android.net.Uri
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
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Model.Trade.TopTradeChilds
import com.selvotec.android.R
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import java.util.Locale

class TopTradeAdapter2(
    val context: Context,
    val tradeTitle:String,
    val mode:Int
) : PagedListAdapter<TopTradeChilds, RecyclerView.ViewHolder>(diffCallback) {

    companion object {

        /**
         * Calculate the diff between two lists
         */
        private val diffCallback = object : DiffUtil.ItemCallback<TopTradeChilds>() {
            // Rows are matched by post_id alone, so in keyword mode two entries with equal post_id
            // count as one row.
            override fun areItemsTheSame(oldItem: TopTradeChilds, newItem: TopTradeChilds): Boolean {
                return oldItem.post_id == newItem.post_id
            }

            override fun areContentsTheSame(oldItem: TopTradeChilds, newItem: TopTradeChilds): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(context).inflate(R.layout.template_top_trade_items, parent, false)
        return TopTradeViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItem returns null for a placeholder whose page is not loaded yet, so every field read
        // below goes through a null-safe call.
        val data = getItem(position)
        // Mode 0 shows the poster's name, while any other value relabels the card as a keyword and
        // puts a # in front of it.
        if(mode == 0) {
            holder.itemView.findViewById<TextView>(ViewIds.Id.txtOwnerName)?.setText(data?.user_name)
        }else{
            holder.itemView.findViewById<TextView>(ViewIds.Id.lblPosted)?.setText("Keyword")
            holder.itemView.findViewById<TextView>(ViewIds.Id.txtOwnerName)?.setText("#${data?.keyword}")
        }
        holder.itemView.findViewById<TextView>(ViewIds.Id.txtRank)?.setText("Rank : ${data?.rank.toString()}")

        holder.itemView.findViewById<TextView>(ViewIds.Id.txtTotalLikes)?.apply {
            // For example, a title of "Likes" becomes "likes" and gets a compact count of the
            // value as a Long. "ask" or "bids" gets two to four decimals followed by the itd
            // string. Any other title, such as "keyword", leaves the text empty.
            val totalCount = when(tradeTitle.lowercase(Locale.getDefault())){
                "shares","trades","comments","likes" -> {
                    data?.let {
                        data.value?.let { it1 ->
                            formatCompactCount(
                                it1.toLong()
                            )
                        }
                    }
                }
                "ask","bids" -> {
                    "${data?.let {
                        data.value?.let { it1 ->
                            formatNumberTwoToFourDecimals(
                                it1
                            )
                        }
                    }} ${context.getString(R.string.itd)}"
                }
                else -> ""
            }
            setText(totalCount)
        }

        // A null or missing post_image falls back to default_img through the error drawable. The
        // half-size thumbnail is requested alongside the full image.
        Glide.with(context).load(data?.post_image?.let { Uri.parse(it) })
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop().error(R.drawable.default_img).placeholder(R.drawable.default_img))
            .thumbnail(0.5f)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img).dontAnimate())
            .into(holder.itemView.findViewById<ImageView>(ViewIds.Id.imgTraded)!!)
    }


    inner class TopTradeViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        init {
            // The label runs once, when the holder is created, since tradeTitle is fixed for the
            // adapter. Some titles here, such as numbers_of_hashtag or top_interactions, get a
            // label but an empty value in onBindViewHolder.
            itemView.findViewById<TextView>(ViewIds.Id.lblTotalLikes)?.apply {
                val interactionTxt = when (tradeTitle.lowercase(Locale.getDefault())) {
                    "shares" -> "Total Shares"
                    "likes" -> "Total Likes"
                    "numbers_of_hashtag" -> "Numbers of Hashtag"
                    "trades" -> "Most Valued Post"
                    "comments" -> "Total Comments"
                    "keyword", "top_interactions" ->"Total Interactions"
                    "ask" -> "Highest Ask"
                    "bids" -> "Highest Bid"
                    else -> ""
                }

                setText(interactionTxt)
            }
            // adapterPosition is read at click time, so a recycled holder opens the item it shows
            // now. A missing post_id is passed as an empty string.
            itemView.findViewById<ImageView>(ViewIds.Id.imgTraded).setOnClickListener {
                if(mode == 0) {
                    context.startActivity(
                        PostDetailActivity.newIntentWithPostId(
                            context,
                            getItem(adapterPosition)?.post_id ?: ""
                        )
                    )
                }else{
                    // The keyword goes under the extra key "hastagName", spelled as shown, and it
                    // is null if the row is still a placeholder.
                    context.startActivity(Intent(context, HashtagActivity::class.java).putExtra("hastagName",getItem(adapterPosition)?.keyword))
                }
            }
        }
    }
}
