/*
 * Shows a paged list of post owners, using a top-owner row for creators and a regular row for
 * everyone else. getItemViewType picks the row type from is_creator, and onCreateViewHolder
 * inflates the matching layout. onBindViewHolder fills both kinds of row through the same view
 * ids, so both layouts must define them. Tapping a row in either holder opens
 * PublicProfileActivity for that row's owner_id.
 */
package com.selvotec.android.Adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Model.PostOwner
import com.selvotec.android.R
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import kotlinx.android.synthetic.main.news_feed_post_owner_row.view.*

class PostOwnerAdapter(private var context: Context) :
    PagedListAdapter<PostOwner, androidx.recyclerview.widget.RecyclerView.ViewHolder>(diffCallback) {

    fun getContext(): Context {
        return context
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val owner = getItem(position)!!

        holder.itemView.txtOwnerUserName.text = owner.first_name+" "+owner.last_name
        holder.itemView.txtOwnerUserHandle.text = "@"+owner.account_handle
        holder.itemView.txtOwnerType.text = owner.owner_type
        holder.itemView.txtPriceType.text = owner.price_type + " :  "
        holder.itemView.txtDate.text = owner.bought_at
        // The formatted number is joined by a space to the itd string resource.
        holder.itemView.txtPrice.text = owner.buy_price.formatNumberTwoToFourDecimals() + " " +
                context.getString(R.string.itd)

        // Only an is_verify value of 1 shows the badge, and any other value hides it.
        holder.itemView.ivIsUserVerified.visibility = if (owner.is_verify == 1) View.VISIBLE else View.GONE

        // The label and the price appear only for a positive buy_price. INVISIBLE keeps their
        // space, so a buy_price of 0 hides both without shifting the rest of the row.
        if (owner.buy_price > 0) {

            holder.itemView.txtPriceType.visibility = View.VISIBLE
            holder.itemView.txtPrice.visibility = View.VISIBLE
        } else {
            holder.itemView.txtPriceType.visibility = View.INVISIBLE
            holder.itemView.txtPrice.visibility = View.INVISIBLE

        }

        // Clearing first cancels any load still running on a recycled view, so an earlier owner's
        // picture cannot land in this row.
        Glide.with(context).clear(holder.itemView.imgOwnerUser)

        // The default profile image shows while loading, ALL caches both the source and the
        // decoded image on disk, and noAnimation stops a fade-in while scrolling.
        Glide.with(context)
            .load(owner.image)
            .apply(RequestOptions.placeholderOf(R.drawable.default_profile_image))
            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.ALL))
            .apply(RequestOptions.noAnimation())
            .into(holder.itemView.imgOwnerUser)

    }

    inner class OwnerViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {

            view.constraint_owners.setOnClickListener {
                val intent = Intent(context, PublicProfileActivity::class.java)
                // If the row's item is not loaded, getItem gives null and the extra is stored as
                // null.
                intent.putExtra("target_user_id", getItem(adapterPosition)?.owner_id)
                context.startActivity(intent)
            }
        }
    }

    inner class TopOwnerViewHolder(view: View) : RecyclerView.ViewHolder(view){

        init {

            view.constraint_owners.setOnClickListener {
                val intent = Intent(context, PublicProfileActivity::class.java)
                intent.putExtra("target_user_id", getItem(adapterPosition)?.owner_id)
                context.startActivity(intent)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType only returns 0 or 1, so the else branch is reached only if that mapping
        // changes.
        return when (viewType) {
            0 -> {
                TopOwnerViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.news_feed_post_top_owner_row, parent, false)
                )
            }
            1 ->  {
                OwnerViewHolder(
                    LayoutInflater.from(parent.context)
                        .inflate(R.layout.news_feed_post_owner_row, parent, false)
                )
            }
            else -> throw IllegalArgumentException("Unknown Type")

        }
    }


    // Creators use the top-owner row (type 0), everyone else the regular row (type 1)
    override fun getItemViewType(position: Int): Int {

        // A null item, such as an unloaded placeholder, gets the regular row.
        return when(getItem(position)?.is_creator) {

            1 -> 0

            else -> 1
        }
    }

    companion object {
        private val diffCallback = object : DiffUtil.ItemCallback<PostOwner>() {
            // Identity here is full equality, so a changed field makes DiffUtil treat the row as
            // removed and re-added rather than updated.
            override fun areItemsTheSame(oldItem: PostOwner, newItem: PostOwner) = oldItem == newItem

            override fun areContentsTheSame(oldItem: PostOwner, newItem: PostOwner) =
                oldItem == newItem
        }


    }
}
