/*
 * Shows a paged grid of posts and lets the post owner pin or unpin them. Each cell loads the post
 * image, sets the pin icon's visibility and opacity, and gets margins based on the parity of its
 * position. token and currentUserId start empty until setUserInfo sets them: currentUserId decides
 * whether pin icons show, and token goes into each pin request. Tapping the image opens
 * PostDetailActivity. Tapping the pin sends a toggle request off the main thread, shows progress
 * while it runs, and reports the result through onPinPost or a snackbar.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.DimensionUtils
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.PinPostRequest
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.keywordPinModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * onPinPost receives the pin_image returned by a successful pin request, or an empty string when
 * the response has no data.
 */
class PostGridAdapter(val activity: BaseActivity, private val onPinPost: (imageUrl: String) -> Unit) : PagedListAdapter<PostDetailsModel, RecyclerView.ViewHolder>(diffCallback) {
    /**
     * Both fields stay empty until setUserInfo is called, and they are read on every bind and
     * every pin tap.
     */
    private var token=""
    private var currentUserId = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return PostViewHolder(LayoutInflater.from(activity).inflate(R.layout.keyword_grid_row, parent, false))
    }

    override fun onBindViewHolder(viewholder: RecyclerView.ViewHolder, position: Int) {
        when {
            viewholder is PostViewHolder -> {
                val item = getItem(position)
                // Clears any earlier request on this recycled ImageView so that a slow previous
                // load does not land in this cell.
                Glide.with(activity.applicationContext).clear(viewholder.itemView.findViewById<ImageView>(ViewIds.Id.ivPostGridImage))
                // Loads postImage as a Uri with a 10% thumbnail, using default_img as both the
                // placeholder and the error image.
                Glide.with(activity.applicationContext)
                        .load(item?.postImage?.let { Uri.parse(it) })
                        .thumbnail(0.1f)
                        .transition(DrawableTransitionOptions.withCrossFade(500))
                        .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img).error(R.drawable.default_img).dontAnimate())
                        .into(viewholder.itemView.findViewById<ImageView>(ViewIds.Id.ivPostGridImage))
                viewholder.itemView.findViewById<ImageView>(ViewIds.Id.ivPin).apply {
                    // The pin icon shows only when currentUserId is the stored "user_id". Other
                    // cells hide it with GONE.
                    visibility = if (currentUserId == AppPreferences.getEncryptedString(activity, "user_id")) View.VISIBLE else View.GONE
                    // A pinned post (is_pin 1) shows the icon at full opacity. Any other value
                    // shows it at half opacity.
                    alpha = if (item?.is_pin==1) 1f else 0.5f
                }
                // The margins are in toPixels(2, …) units. Position 4 gets left 0, top 2, right 2,
                // bottom 2. Position 5 gets left 2, top 2, right 0, bottom 2. In a two-column
                // grid, that leaves 4 units between the columns and none at the outer edges.
                viewholder.itemView.findViewById<ImageView>(ViewIds.Id.ivPostGridImage).layoutParams.apply {
                    // Even positions get their gap on the right, odd ones on the left.
                    (this as ConstraintLayout.LayoutParams).setMargins(
                            if (position.rem(2) == 0) 0 else DimensionUtils.toPixels(2, viewholder.itemView.context).toInt(),
                            DimensionUtils.toPixels(2, viewholder.itemView.context).toInt(),
                            if (position.rem(2) == 0) DimensionUtils.toPixels(2, viewholder.itemView.context).toInt() else 0,
                            DimensionUtils.toPixels(2, viewholder.itemView.context).toInt()
                    )
                }
            }
        }
    }

    /**
     * Stores the logged-in user's info.
     * @param token the user's token
     * @param currentUserId the logged-in user's id
     */
    fun setUserInfo(token: String, currentUserId: String) {
        this.token = token
        this.currentUserId = currentUserId
    }

    /**
     * Sends 1 xor is_pin as the new pin state, so 1 becomes 0 and 0 becomes 1. If the item is not
     * loaded, the post id and the state are sent as null. The request runs on the io scheduler and
     * its result is observed on the main thread.
     */
    private fun pinPost(adapterPosition: Int) {
        var item=getItem(adapterPosition)

        val call = ApiUtils.getApiService().pinKeyword(
                PinPostRequest(
                        item?.postId,
                        token,
                        item?.let { 1 xor it.is_pin }
                ))

        val observable = call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { activity.showProgress() }
                .doOnError { activity.hideProgress2() }
                .doOnSuccess { activity.hideProgress2() }
        // Passes the tapped position along with the response to pinPostResponse.
        observable.subscribeWithResponse { pinPostResponse(it,adapterPosition) }
    }

    /**
     * An errCode of 200 counts as success. Any other code shows errMsg in an indefinite snackbar.
     * This method neither edits the item nor rebinds the cell.
     */
    private fun pinPostResponse(it: BaseResponse<keywordPinModel>,adapterPosition: Int) {
        if (it.errCode == 200) {
            onPinPost(it.data?.pin_image?:"")
        }
        else{
            activity.showIndefiniteSnackbar(it.errMsg)
        }
    }

    /**
     * Both click listeners read adapterPosition when tapped, so they act on the row the holder
     * currently shows.
     */
    inner class PostViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<ImageView>(R.id.ivPostGridImage).setOnClickListener { activity.startActivity(PostDetailActivity.newIntentWithDetailsAndType(activity, getItem(adapterPosition), PostType.none)) }
            view.findViewById<ImageView>(ViewIds.Id.ivPin).setOnClickListener { pinPost(adapterPosition) }
        }
    }

    companion object {
        /**
         * Posts are matched by postId. A change to a post's content, such as is_pin in a newly
         * submitted list, rebinds that cell.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<PostDetailsModel>() {
            override fun areItemsTheSame(oldItem: PostDetailsModel, newItem: PostDetailsModel) = oldItem.postId == newItem.postId
            override fun areContentsTheSame(oldItem: PostDetailsModel, newItem: PostDetailsModel) = oldItem == newItem
        }
    }
}
