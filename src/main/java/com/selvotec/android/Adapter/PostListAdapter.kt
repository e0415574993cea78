/*
 * Paged RecyclerView adapter that renders PostDetailsModel items into hidden_post_row views,
 * showing counts, owner name, handle and the post image through Glide. Paging supplies the items
 * and the diff callback decides which rows rebind. Each view holder wires its click handlers once
 * at creation and, on a click, looks up the item at its current adapter position to open post
 * details, open a public profile, or pass the post id to onActionListener.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Context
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
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R

class PostListAdapter(val ctx: Context, val onActionListener: (String) -> Unit) :
    PagedListAdapter<PostDetailsModel, PostListAdapter.HiddenPostViewHolder>(diffCallback) {


    companion object {
        /**
         * Items match by postId, so a post whose other fields change keeps its row and is only
         * rebound; contents are compared with PostDetailsModel's equals.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<PostDetailsModel>() {
            override fun areItemsTheSame(oldItem: PostDetailsModel, newItem: PostDetailsModel): Boolean {
                return oldItem.postId == newItem.postId
            }

            override fun areContentsTheSame(oldItem: PostDetailsModel, newItem: PostDetailsModel): Boolean {
                return oldItem == newItem
            }

        }
    }

    /**
     * Listeners are set once per holder here rather than in onBindViewHolder, so each click reads
     * adapterPosition when it happens to find the item the recycled row currently shows.
     */
    inner class HiddenPostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<ImageView>(ViewIds.Id.imgAccountPostList).setOnClickListener {
                ctx.startActivity(
                    PostDetailActivity.newIntentWithDetails(ctx, getItem(adapterPosition))
                )
            }
            view.findViewById<ImageView>(ViewIds.Id.ivUnBookmark).setOnClickListener {
                onActionListener(getItem(adapterPosition)!!.postId)
            }
            view.findViewById<TextView>(ViewIds.Id.tvHandleName).setOnClickListener {
                // The handle gets the same "@" prefix shown in the row before it is passed to
                // PublicProfileActivity.newIntent.
                ctx.startActivity(PublicProfileActivity.newIntent(ctx, "@${getItem(adapterPosition)!!.accountHandle}"))

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HiddenPostViewHolder {
        return HiddenPostViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.hidden_post_row, parent, false)
        )
    }

    override fun onBindViewHolder(holder: HiddenPostViewHolder, position: Int) {
        val model = getItem(position)!!
        holder.itemView.apply {
            findViewById<TextView>(ViewIds.Id.txtEarningsValue).text = model.interaction.toString()
            findViewById<TextView>(ViewIds.Id.txtLikeValue).text = model.postDataLikeCount.toString()
            findViewById<TextView>(ViewIds.Id.txtCommentValue).text =
                model.postDataCommentCount.toString()
            findViewById<TextView>(ViewIds.Id.txtShareValue).text = model.postDataShareCount.toString()
            findViewById<TextView>(ViewIds.Id.tvUserName).text = model.ownerFullName.toString()
            findViewById<TextView>(ViewIds.Id.tvHandleName).text =
                "@" + model.accountHandle.toString()
            val options = RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.default_img)
                .dontAnimate()
            // Glide ties the request to the row view, shows default_img until the image loads,
            // fetches a half-size thumbnail first, caches on disk with DiskCacheStrategy.ALL and
            // skips the fade-in; loading into the same ImageView replaces the earlier request when
            // a row is recycled.
            Glide.with(holder.itemView)
                .load(model.postImage)
                .thumbnail(0.5f)
                .apply(options)
                .into(findViewById<ImageView>(ViewIds.Id.imgAccountPostList))
        }
    }
}
