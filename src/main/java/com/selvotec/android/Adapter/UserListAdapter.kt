/*
 * Shows a paged list of users in a RecyclerView, where a null entry in the list stands for a
 * loading footer row. Scrolling near the end calls loadMoreListener, and the caller then drives
 * showLoading, addItems, hideLoading and endReached to fetch the next page. Each user row's
 * controls work on the shared items list. A follow toggle updates the model and redraws,
 * accept/decline and unmute remove the row, and taps open either a profile or a chat. The mode
 * chooses which controls appear on each row.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity.UserListMode
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Fragment.Account.ChatDetailActivity
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.Model.UserDataModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.widgets.AcceptDeclineView
import com.selvotec.android.commons.widgets.FollowUnFollowView
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.loadProfileImage
import com.selvotec.android.utils.subscribeWithResponse

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

/**
 * A maxItemCount of -1 means the visible count is never capped. Any other value limits how many
 * rows getItemCount reports.
 */
class UserListAdapter(
    val ctx: BaseActivity,
    val mode: UserListMode,
    recyclerView: RecyclerView,
    private val maxItemCount: Int,
    val loadMoreListener: Callback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Despite its name, the scroll listener stores the layout's total item count here, footer
     * included.
     */
    private var firstVisibleItem: Int = 0
    private var lastVisibleItem: Int = 0
    /**
     * Set by showLoading and cleared by hideLoading. While it is true, the scroll listener never
     * asks for another page.
     */
    private var loading: Boolean = false
    /**
     * Set from outside the adapter. Once it is true, scrolling no longer triggers load-more.
     */
    var endReached: Boolean = false
    private val prefetchDistance: Int = 2
    /**
     * Null entries mark the loading footer. The setter is private, so callers replace the whole
     * list only through setItems.
     */
    var items: MutableList<UserDataModel?> = ArrayList()
        private set

    /**
     * Listeners are attached once, when the holder is created. They read adapterPosition or a
     * userId at event time, so a recycled holder acts on its current row.
     */
    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // In chat-follower mode a tap anywhere on the row opens the chat. A null footer entry
            // is ignored.
            if (mode == UserListMode.MODE_CHAT_FOLLOWERS) {
                view.setOnClickListener {
                    val userModel = items[adapterPosition] ?: return@setOnClickListener
                    // Missing id, handle or image values are passed on as empty strings.
                    ctx.startActivity(ChatDetailActivity.getIntent(
                        ctx,
                        userModel.userId ?: "",
                        "${userModel.firstName} ${userModel.lastName}",
                        userModel.accountHandle ?: "",
                        userModel.image ?: "",
                        userModel.isVerified
                    ))
                }
            } else {
                // In every other mode only the name, handle and image open the profile.
                view.findViewById<View>(ViewIds.Id.txtSearchUserName).setOnClickListener { openProfile() }
                view.findViewById<View>(ViewIds.Id.txtSearchUserEmail).setOnClickListener { openProfile() }
                view.findViewById<View>(ViewIds.Id.imgSearchUser).setOnClickListener { openProfile() }
            }
            // The item is matched by userId rather than by position, because rows may have been
            // removed since this row was bound.
            view.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView)
                .onStatusChangeListener = { searchUserData ->
                    val item = items.firstOrNull { it?.userId == searchUserData.userId }
                    item?.isFollow = searchUserData.followStatus
                    when (mode) {
                        // A blocked item toggles isBlock with xor 1. A value of 1 becomes 0, which
                        // means unblocked, and the row is dropped. A value of 0 becomes 1, and the
                        // row stays.
                        UserListMode.MODE_BLOCCKED -> {
                            item?.run { isBlock = isBlock xor 1 }
                            if (item?.isBlock == 0) {
                                items.remove(item)
                                // The row is removed by object rather than by index, so the whole
                                // list is redrawn.
                                this@UserListAdapter.notifyDataSetChanged()
                            }
                        }
                        else -> this@UserListAdapter.notifyDataSetChanged()
                    }
                }

            // Accept and decline results all go through handleRequestResponse, with the target
            // user's id.
            view.findViewById<AcceptDeclineView>(ViewIds.Id.acceptDeclineView)
                .onResponseListener = { baseResponse, userId, responseAction->
                    handleRequestResponse(baseResponse, userId, responseAction)
                }

            view.findViewById<ImageView>(ViewIds.Id.ivUnMuteUser).setOnClickListener {
                unmuteUser((adapterPosition))
            }
        }

        /**
         * Sends a mute flag of 0 for this row's user. A progress indicator is shown on subscribe
         * and hidden on success or on error. Only an errCode of 200 removes the row, at the
         * position captured when the icon was tapped.
         */
        private fun unmuteUser(position: Int) {
            // Assumes the row holds a user and not the null footer.
            val item = items[position]!!

            val disposable = ApiUtils.getApiService()
                .muteUnMuteUser(item.userId.toString(), 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> { ctx.showProgress() })
                .doOnSuccess(Consumer<Response<InfoResponse>> { ctx.hideProgress2() })
                .doOnError(Consumer<Throwable> { ctx.hideProgress2() })

            // The result arrives carrying errCode, data and errMsg. The message shown depends on
            // which of these branches runs.
            val disposable1 = disposable.subscribeWithResponse { baseResponse ->
                if (baseResponse.errCode == 200) {
                    ctx.showIndefiniteSnackbar(baseResponse.data?.message)
                    items.removeAt(position)
                    notifyItemRemoved(position)
                } else {
                    ctx.showIndefiniteSnackbar(baseResponse.errMsg)
                }
            }
            // The subscription is handed to the activity rather than kept by the holder.
            ctx.addDisposable(disposable1)
        }

        /**
         * On errCode 200, accepting shows a snackbar with a View Profile action, while declining
         * shows a plain message. In both cases the request row is then removed.
         */
        private fun handleRequestResponse(
            baseResponse: BaseResponse<InfoResponse>,
            userId: String,
            responseAction: AcceptDeclineView.ResponseAction
        ) {
            if (baseResponse.errCode == 200) {
                if (responseAction ==  AcceptDeclineView.ResponseAction.ACCEPT) {
                    ctx.showSnackbarWithActionDuration(baseResponse.data?.message, "View Profile", 0) {
                        ctx.startActivity(PublicProfileActivity.newIntent(ctx, userId))
                    }
                } else {
                    ctx.showIndefiniteSnackbar(baseResponse.data?.message)
                }

                // The row is found by userId, since its position may have changed during the
                // network call. If it is already gone, -1 skips the removal.
                val position = items.indexOfFirst { it?.userId == userId }
                if (position != -1) {
                    items.removeAt(position)
                    this@UserListAdapter.notifyItemRemoved(position)
                }
            } else {
                ctx.showIndefiniteSnackbar(baseResponse.errMsg)
            }
        }


        /**
         * Does nothing in MODE_FIRST_TIME_FOLLOW. Otherwise it passes the user id under the
         * target_user_id extra and sets the new-task flag.
         */
        private fun openProfile() {
            if (mode != UserListMode.MODE_FIRST_TIME_FOLLOW) {
                val base = ctx
                val intent = Intent(base, PublicProfileActivity::class.java)
                intent.putExtra("target_user_id", items[adapterPosition]?.userId)
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                base.startActivity(intent)
            }
        }
    }


    /**
     * Only a LinearLayoutManager gets the scroll listener. With any other layout manager,
     * load-more is never triggered.
     */
    init {
        if (recyclerView.layoutManager is LinearLayoutManager) {
            val base = recyclerView.layoutManager as LinearLayoutManager
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    firstVisibleItem = base.itemCount
                    // Take the case of 20 items with the last visible position at 18. Then 20 <=
                    // 18 + 2 holds, so the next page is requested. With the last visible position
                    // at 17, 20 <= 19 fails, and nothing is requested.
                    lastVisibleItem = base.findLastVisibleItemPosition()

                    // Ask for the next page once the end of the list is within prefetchDistance
                    if (!endReached && !loading &&
                        firstVisibleItem > 0 && firstVisibleItem <= lastVisibleItem + prefetchDistance
                    ) {
                        // This fires on every scroll event while the condition holds, until
                        // showLoading sets loading or endReached is set.
                        loadMoreListener?.let { it.onDone() }
                    }
                }
            })
        }
    }

    /**
     * Appends at most one null footer, even if it is called again. The flag is set regardless.
     */
    fun showLoading() {
        loading = true
        if (!items.contains(null)) {
            items.add(null)
            notifyItemInserted(items.size - 1)
        }
    }

    /**
     * Removes every null entry, then reports removal at the new size. That index is where a single
     * trailing footer sat. For example, 10 users plus a footer gives 11 entries, the removal
     * leaves 10, and index 10 is reported. It does nothing unless loading is true.
     */
    fun hideLoading() {
        if (loading) {
            items.removeAll { it == null }
            notifyItemRemoved(items.size)
        }
        loading = false
    }


    /**
     * New rows go after whatever is currently last, so a footer still in the list ends up in front
     * of them.
     */
    fun addItems(data: List<UserDataModel?>) {
        val startPosition = items.size
        items.addAll(data)
        notifyItemRangeInserted(startPosition, data.size)
    }

    /**
     * Visibility is set on every bind, because recycled row views keep the state of the row they
     * showed before.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is UserViewHolder) {
            val item = items[position]
            // A null item is the footer, and it has nothing to bind.
            item?.let { userModel ->
                if (mode == UserListMode.MODE_MUTED_USERS) {
                    // 🔇 Muted Users Mode
                    holder.itemView.findViewById<View>(ViewIds.Id.followUnfollowView).visibility = View.GONE
                    holder.itemView.findViewById<AcceptDeclineView>(ViewIds.Id.acceptDeclineView).visibility = View.GONE
                    // Muted-users rows show only the unmute icon.
                    holder.itemView.findViewById<ImageView>(ViewIds.Id.ivUnMuteUser).visibility = View.VISIBLE
                } else {
                    // 🔔 Default Mode
                    holder.itemView.findViewById<ImageView>(ViewIds.Id.ivUnMuteUser).visibility = View.GONE
                    // Accept/decline replaces the follow toggle only for a pending request in the
                    // requested list.
                    val isRequestedListMode = mode == UserListMode.MODE_REQUESTED_LIST && userModel.isFollow == FollowStatus.REQUESTED

                    holder.itemView.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView)
                        .visibility = if (isRequestedListMode) View.GONE else View.VISIBLE
                    holder.itemView.findViewById<AcceptDeclineView>(ViewIds.Id.acceptDeclineView)
                        .visibility = if (isRequestedListMode) View.VISIBLE else View.GONE

                    // Records 0, 1 or 2 in isStatusChanged and shows the label that matches the
                    // status. Labels shown on earlier binds are not hidden here.
                    when (userModel.isFollow) {
                        FollowStatus.UN_FOLLOW -> {
                            userModel.isStatusChanged = 0
                            holder.itemView.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView)
                                .txtFollow.visibility = View.VISIBLE
                        }
                        FollowStatus.FOLLOW -> {
                            userModel.isStatusChanged = 1
                            holder.itemView.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView)
                                .txtUnFollow.visibility = View.VISIBLE
                        }
                        FollowStatus.REQUESTED -> {
                            userModel.isStatusChanged = 2
                            holder.itemView.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView)
                                .txtRequested.visibility = View.VISIBLE
                        }
                        else -> {}
                    }
                }
                holder.itemView.findViewById<TextView>(ViewIds.Id.txtSearchUserName).text =
                    "${userModel.firstName} ${userModel.lastName}"
                holder.itemView.findViewById<TextView>(ViewIds.Id.txtSearchUserEmail).text =
                    "@${userModel.accountHandle}"
                holder.itemView.findViewById<ImageView>(ViewIds.Id.ivIsUserVerified).visibility =
                    if (userModel.isVerified == 1) View.VISIBLE else View.GONE

                holder.itemView.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView).run {
                    setUseCompatPadding(true)
                    // The row is drawn as blocked in blocked mode, or whenever isBlock is 1.
                    setFollowState(
                        mode == UserListMode.MODE_BLOCCKED || userModel.isBlock == 1,
                        userModel.isFollow,
                        userModel.userId ?: ""
                    )
                }

                // Gives the accept/decline control the user its requests refer to.
                holder.itemView.findViewById<AcceptDeclineView>(ViewIds.Id.acceptDeclineView)
                    .otherUserId = userModel.userId ?: ""

                // No follow or request actions on the signed-in user's own row or in chat-follower mode
                if (AppPreferences.getEncryptedString(ctx, "user_id") == userModel.userId
                    || mode == UserListMode.MODE_CHAT_FOLLOWERS
                ) {
                    holder.itemView.findViewById<FollowUnFollowView>(ViewIds.Id.followUnfollowView)
                        .visibility = View.GONE
                    holder.itemView.findViewById<AcceptDeclineView>(ViewIds.Id.acceptDeclineView)
                        .visibility = View.GONE
                }


                // Post, following and follower counts appear only for trending people.
                holder.itemView.findViewById<ConstraintLayout>(ViewIds.Id.constraint_counts)
                    .visibility = if (mode == UserListMode.MODE_TRENDING_PEOPLE) View.VISIBLE else View.GONE
                if (mode == UserListMode.MODE_TRENDING_PEOPLE) {
                    holder.itemView.findViewById<TextView>(ViewIds.Id.txtSearchPosts).text =
                        "Posts: ${userModel.post_count.toLong().formatCompactCount()}"
                    holder.itemView.findViewById<TextView>(ViewIds.Id.txtSearchFollowing).text =
                        "Following: ${userModel.followings.toLong().formatCompactCount()}"
                    holder.itemView.findViewById<TextView>(ViewIds.Id.txtSearchFollowers).text =
                        "Followers: ${userModel.followers.toLong().formatCompactCount()}"
                }

                // Load the profile image
                holder.itemView.findViewById<CircleImageView>(ViewIds.Id.imgSearchUser).loadProfileImage(
                    Uri.parse(userModel.image ?: "")
                )
            }

        }
    }

    /**
     * Type 0 inflates the loading footer and type 1 the user row, as chosen by getItemViewType.
     * Any other type throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when (i) {
            VIEW_TYPE_LOADMORE -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_loading, parent, false)
                LoadingViewHolder(view)
            }

            VIEW_TYPE_DATA -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.news_feed_search_row, parent, false)
                UserViewHolder(view)
            }

            else -> throw IllegalArgumentException("Invalid view type.")
        }
    }

    /**
     * Empties the current list, then adopts the passed list itself, not a copy. Later changes the
     * caller makes to it appear in items without any notification.
     */
    fun setItems(newsFeedLikeList: MutableList<UserDataModel?>) {
        items.clear()
        items = newsFeedLikeList
        notifyDataSetChanged()
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Removes footer and user entries alike, but leaves the loading and endReached flags
     * unchanged.
     */
    fun clearItems() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * With maxItemCount 5 and 8 items, only 5 rows are shown. With -1, all 8 are shown.
     */
    override fun getItemCount(): Int {
        return if (maxItemCount != -1 && items.size >= maxItemCount) {
            maxItemCount
        } else {
            items.size
        }
    }

    /**
     * A null entry is rendered as the loading footer, and everything else as a user row.
     */
    override fun getItemViewType(i: Int): Int {
        return if (items[i] == null) VIEW_TYPE_LOADMORE else VIEW_TYPE_DATA
    }

    companion object {

        /**
         * These values must match the cases handled in onCreateViewHolder.
         */
        private val VIEW_TYPE_LOADMORE: Int = 0
        private val VIEW_TYPE_DATA: Int = 1
    }

}
