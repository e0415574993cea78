/*
 * Shows a paged list of trade records in a RecyclerView, using one of two row layouts for each
 * item depending on its post_type. getItemViewType sends "post" to the post layout and every other
 * value to the hashtag layout. onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills in the images, usernames and formatted amount. Each view holder sets its
 * click listeners once, when it is created, and reads the item at adapterPosition only when a
 * click happens, so a recycled holder acts on the row it currently shows. Clicks open a post
 * detail screen, a public profile by handle, or a hashtag screen chosen by a stored preference.
 */
package com.selvotec.android.Adapter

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
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagNonTradeActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.PostTradesModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.formatNumberTwoDecimals
import com.selvotec.android.utils.loadProfileImage
import de.hdodenhof.circleimageview.CircleImageView

class PostTradesAdapter(
    private var recyclerView: RecyclerView?,
    var activity: BaseActivity
) : PagedListAdapter<PostTradesModel, RecyclerView.ViewHolder>(
    DIFF_CALLBACK
) {
    companion object {
        /**
         * Rows are matched by post_id alone. When an item keeps its post_id but its contents no
         * longer equal the old item under PostTradesModel's equals, it is rebound in place rather
         * than removed and inserted again.
         */
        private val DIFF_CALLBACK: DiffUtil.ItemCallback<PostTradesModel> =
            object : DiffUtil.ItemCallback<PostTradesModel>() {
                override fun areItemsTheSame(oldItem: PostTradesModel, newItem: PostTradesModel): Boolean {
                    return oldItem.post_id == newItem.post_id
                }

                override fun areContentsTheSame(oldItem: PostTradesModel, newItem: PostTradesModel): Boolean {
                    return oldItem == newItem
                }
            }
    }


    /**
     * These two type values must stay different: the when in onCreateViewHolder takes the first
     * matching branch, so equal values would make the hashtag branch unreachable.
     */
    private var postViewType=0
    private val hashtagViewType=1


    /**
     * getItemViewType only ever returns postViewType or hashtagViewType, so the else branch throws
     * only if a new type value is added without a layout for it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            postViewType -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.template_trade_post, parent, false)
                TradePostViewHolder(view)
            }
            hashtagViewType -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.template_trade_hashtag, parent, false)
                HashtagViewHolder(view)
            }
            else -> throw IllegalArgumentException("No item supported.")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // getItem can return null for a position whose page has not loaded yet, so every field
        // below is read with safe calls.
        var item = getItem(position)
        if(holder is TradePostViewHolder) {
            val i6:ImageView= holder.itemView.findViewById(R.id.imgPost)
            // Cancelling any earlier request on this recycled ImageView stops an old image from
            // arriving later in the wrong row. The application context means the request is not
            // tied to the activity's lifecycle.
            Glide.with(activity.applicationContext).clear(i6)
            Glide.with(activity.applicationContext).load(Uri.parse(item?.post_image))
                .thumbnail(0.1f)
                .transition(DrawableTransitionOptions.withCrossFade(500))
                .apply(
                    RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                        .placeholder(R.drawable.default_img)
                        .clone()
                )
                .into(i6)
            val i1:CircleImageView = holder.itemView.findViewById(R.id.imgUserSold)
            loadProfileImage(i1,Uri.parse(item?.sold_image))

            val i2:CircleImageView = holder.itemView.findViewById(R.id.imgUserBought)
            loadProfileImage(i2,Uri.parse(item?.purchase_image))

            val t1:TextView = holder.itemView.findViewById(R.id.txtUsernameSold)
            t1.text=item?.sold_username

            val t2:TextView = holder.itemView.findViewById(R.id.txtUsernameBought)
            t2.text=item?.purchase_username

            val t3:TextView = holder.itemView.findViewById(R.id.txtAmountValue)
            // The amount text is bid_amount converted to Double and formatted by
            // formatNumberTwoDecimals, followed by the R.string.itd unit string.
            t3.text= "Amount: ${item?.bid_amount?.toDouble().formatNumberTwoDecimals()} ${activity.getString(R.string.itd)}"

        }else{

            // The hashtag layout uses its own view ids, so neither branch can reuse the other's
            // lookups.
            val i1:CircleImageView = holder.itemView.findViewById(R.id.imgUserHashSold)
            loadProfileImage(i1,Uri.parse(item?.sold_image))


            val i2:CircleImageView = holder.itemView.findViewById(R.id.imgUserHashBought)
            loadProfileImage(i2,Uri.parse(item?.purchase_image))


            val t1:TextView = holder.itemView.findViewById(R.id.txtUsernameHashSold)
            t1.text=item?.sold_username

            val t2:TextView = holder.itemView.findViewById(R.id.txtUsernameHashBought)
            t2.text=item?.purchase_username

            val t3:TextView = holder.itemView.findViewById(R.id.txtHashAmountValue)
            t3.text= "Amount: ${item?.bid_amount?.toDouble().formatNumberTwoDecimals()} ${activity.getString(R.string.itd)}"

            val tH:TextView = holder.itemView.findViewById(R.id.txtHashtagName)
            // A "#" is added here for display only. The click handler below takes post_hash_tags
            // with removePrefix, which strips a leading "#" only when the stored value already has
            // one.
            tH.text="#${item?.post_hash_tags}"

        }
    }

    inner class TradePostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {

            // The listeners are attached once, in init. Reading getItem(adapterPosition) inside
            // each lambda picks the item shown at click time, not the one bound when the holder
            // was made.
            itemView.findViewById<ImageView>(R.id.imgPost).setOnClickListener {

                activity.startActivity(PostDetailActivity.newIntentWithPostId(activity, getItem(adapterPosition)?.post_id.toString()))
            }
            itemView.findViewById<TextView>(R.id.txtUsernameSold).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.sold_handle)
            }
            itemView.findViewById<TextView>(R.id.txtUsernameBought).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.purchase_handle)
            }
            itemView.findViewById<CircleImageView>(R.id.imgUserSold).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.sold_handle);
            }
            itemView.findViewById<CircleImageView>(R.id.imgUserBought).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.purchase_handle)
            }

        }

    }

    private fun openHandleProfile(handle: String?) {
        val profileHandle = "@" + (handle ?: "")

        activity.startActivity(PublicProfileActivity.newIntent(activity, profileHandle))
    }

    inner class HashtagViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            itemView.findViewById<TextView>(R.id.txtUsernameHashSold).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.sold_handle)
            }
            itemView.findViewById<TextView>(R.id.txtUsernameHashBought).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.purchase_handle)
            }

            itemView.findViewById<CircleImageView>(R.id.imgUserHashSold).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.sold_handle);
            }

            itemView.findViewById<CircleImageView>(R.id.imgUserHashBought).setOnClickListener {
                val postID = getItem(adapterPosition)
                openHandleProfile(postID?.purchase_handle);
            }

            itemView.findViewById<TextView>(R.id.txtHashtagName).setOnClickListener {
                // When the stored boolean "isHashTag" is true, HashtagActivity opens, and
                // otherwise HashtagNonTradeActivity opens. The preference is read on every click,
                // so a change takes effect without rebinding.
                val intent = when {
                    AppPreferences.getBoolean2(activity, "isHashTag") -> {
                        Intent(activity, HashtagActivity::class.java)
                    }
                    else -> {
                        Intent(activity, HashtagNonTradeActivity::class.java)
                    }
                }
                // The extra carries the tag with no leading "#", so a stored "#sale" is sent as
                // "sale". The key is spelled "hastagName" as it stands.
                intent.putExtra("hastagName", getItem(adapterPosition)?.post_hash_tags?.removePrefix("#"))
                activity.startActivity(intent)

            }

        }

    }

    /**
     * A null item or a null post_type becomes "" and so gets the hashtag layout. Only the exact
     * string "post" selects the post layout, so "Post" also falls to the hashtag layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        return when(item?.post_type?:""){
            "post"->{postViewType}
            else->{hashtagViewType}


        }
    }

}
