/*
 * Shows a paged grid of post images and opens a post's detail screen when its image is tapped.
 * Rows are matched by postId, and contents are compared with equals. Each bind loads the post
 * image through Glide into ivPostGridImage. The load uses a placeholder and a thumbnail request
 * built by loadThumbnail, which shows while the full image loads. The click handler is set up once
 * per holder and looks up the post at the holder's current position when tapped.
 */
package com.selvotec.android.Adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.loadThumbnail

import kotlinx.android.synthetic.main.item_staggered.view.*

class PostDetailsAdapter(val activity: BaseActivity) :
    PagedListAdapter<PostDetailsModel, RecyclerView.ViewHolder>(diffCallback) {
    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<PostDetailsModel>() {
            override fun areItemsTheSame(
                oldItem: PostDetailsModel,
                newItem: PostDetailsModel
            ): Boolean {
                return oldItem.postId == newItem.postId
            }

            override fun areContentsTheSame(
                oldItem: PostDetailsModel,
                newItem: PostDetailsModel
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_staggered, parent, false)
        return PostGridHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // image is null when the item is not loaded yet or has no postImage. The thumbnail request
        // is given an empty string in that case.
        val image = getItem(position)?.postImage
        Glide
            .with(activity)
            .load(image)
            .apply(
                RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.default_img)
                    .dontAnimate()
            )
            .thumbnail(loadThumbnail(image ?: "", activity))
            .into(holder.itemView.ivPostGridImage)
    }

    inner class PostGridHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Set once in init rather than on every bind. adapterPosition is read at click time,
            // so a recycled holder opens the post it currently displays.
            itemView.ivPostGridImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity.startActivity(
                        PostDetailActivity.newIntentWithPostId(
                            activity, getItem(adapterPosition)?.postId.toString()
                        )
                    )
                }
            })
        }
    }
}
