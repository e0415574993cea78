/*
 * Shows a paged list of hashtag keywords in a RecyclerView, where a null entry in keywords stands
 * for the loading row at the end. A scroll listener on the given RecyclerView asks
 * loadMoreListener for the next page once the last visible row is near the end, unless loading or
 * endReached blocks it. The caller is expected to call showLoading before fetching, then
 * hideLoading, then addKeywords, because hideLoading removes whatever entry is last. Each row's
 * follow widget reports changes back through onStatusChangeListener, which writes the new status
 * into the matching keyword and rebinds the row, and tapping the name, count or image opens a
 * hashtag screen.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds.Id
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagNonTradeActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.Model.keywordListModel.keywordList
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.widgets.FollowUnFollowView
import com.selvotec.android.utils.loadProfileImage

import de.hdodenhof.circleimageview.CircleImageView

import java.util.Locale

/**
 * The recyclerView argument is used only to attach the paging scroll listener and is not kept as a
 * field.
 */
class KeywordAdapter(
    val ctx: BaseActivity,
    recyclerView: RecyclerView,
    var loadMoreListener: Callback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holders read this list at bind and click time, so replacing it through updateKeywords
     * changes what every later bind and click sees.
     */
    var keywords: MutableList<keywordList?> = mutableListOf()

    private var lastVisibleItem = 0
    private var totalItemCount = 0
    /**
     * While true, the scroll check stops asking for more pages; only showLoading sets it and only
     * hideLoading clears it.
     */
    private var loading = false
    var endReached = false
    /**
     * With 20 items, a load is requested once the last visible position reaches 18, since 20 <= 18
     * + 2.
     */
    private val visibleThreshold = 2

    init {
        val layoutManager = recyclerView.layoutManager
        // Paging only works with a LinearLayoutManager (GridLayoutManager is a subclass); with any
        // other layout manager no scroll listener is added and loadMoreListener is never called.
        if (layoutManager is LinearLayoutManager) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    totalItemCount = layoutManager.itemCount
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition()

                    // onScrolled fires on every scroll step, so the loading flag is what keeps one
                    // page request from repeating; totalItemCount > 0 keeps an empty list from
                    // triggering a load.
                    if (!endReached && !loading && totalItemCount > 0 && totalItemCount <= lastVisibleItem + visibleThreshold) {
                        loadMoreListener?.onDone()
                    }
                }
            })
        }
    }

    /**
     * Appends the null placeholder as the last entry, which getItemViewType maps to the loading
     * row.
     */
    fun showLoading() {
        loading = true
        keywords.add(null)
        notifyItemInserted(keywords.size - 1)
    }

    /**
     * Removes the last entry only when loading was set. After removal the size equals the
     * placeholder's old index: with 11 entries and the null at 10, the size becomes 10 and
     * position 10 is reported as removed.
     */
    fun hideLoading() {
        if (loading) {
            keywords.removeAt(keywords.size - 1)
            notifyItemRemoved(keywords.size)
        }
        loading = false
    }

    /**
     * New rows are appended after the current last index: 10 existing entries plus 5 new ones are
     * reported as inserted at positions 10 to 14.
     */
    fun addKeywords(data: List<keywordList?>) {
        val startPosition = keywords.size
        keywords.addAll(data)
        notifyItemRangeInserted(startPosition, data.size)
    }

    /**
     * The adapter keeps the caller's list object itself, not a copy, so later changes the caller
     * makes to that list show up here after the next refresh.
     */
    fun updateKeywords(newsFeedLikeList: MutableList<keywordList?>) {
        keywords = newsFeedLikeList
        notifyDataSetChanged()
    }

    /**
     * Empties the list in place, so a list passed in earlier through updateKeywords is emptied for
     * its owner too.
     */
    fun clearKeywords() {
        keywords.clear()
        notifyDataSetChanged()
    }

    /**
     * Only keyword rows are bound; loading rows and null entries leave the view untouched.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is KeywordViewHolder -> {
                val list = keywords[position]

                list?.let {
                    holder.itemView.findViewById<CircleImageView>(Id.imgKeyword).loadProfileImage(Uri.parse(""))

                    // The keyword must be non-null or this throws; for example "Bitcoin" is shown
                    // as "#bitcoin".
                    holder.itemView.findViewById<TextView>(Id.txtKeywordName).text =
                        "#" + it.keyword!!.lowercase(Locale.getDefault())

                    holder.itemView.findViewById<TextView>(Id.txtkeywordCount).text =
                        "${it.post_count} posts"

                    holder.itemView.findViewById<FollowUnFollowView>(Id.followUnfollowView).run {
                        useCompatPadding = true
                        // The keyword id passed here as a string is the value the status listener
                        // later matches against the reported userId.
                        setFollowState(false, it.follow_status, it.keyword_id.toString())
                        // Records the bound follow status as 0, 1 or 2 in isStatusChanged and shows
                        // the matching label.
                        when(it.follow_status) {
                            FollowStatus.UN_FOLLOW -> {
                                it.isStatusChanged = 0
                                holder.itemView.findViewById<FollowUnFollowView>(Id.followUnfollowView).txtFollow.visibility = View.VISIBLE
                            }
                            FollowStatus.FOLLOW -> {
                                it.isStatusChanged = 1
                                holder.itemView.findViewById<FollowUnFollowView>(Id.followUnfollowView).txtUnFollow.visibility = View.VISIBLE
                            }
                            FollowStatus.REQUESTED -> {
                                it.isStatusChanged = 2
                                holder.itemView.findViewById<FollowUnFollowView>(Id.followUnfollowView).txtRequested.visibility = View.VISIBLE
                            }
                            else -> {

                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * View types follow getItemViewType: 0 for the null loading entry, 1 for a keyword.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> LoadingViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_loading, parent, false)
            )
            1 -> KeywordViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.keyword_list_row, parent, false)
            )
            else -> throw IllegalArgumentException("Invalid view type.")
        }
    }

    override fun getItemCount() = keywords.size

    // A null entry is the loading row
    override fun getItemViewType(position: Int) = if (keywords[position] == null) 0 else 1

    companion object {
    }

    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * Listeners are set once when the holder is created and look up the keyword through
     * adapterPosition when they fire, so they still point at the right entry after the holder is
     * recycled.
     */
    inner class KeywordViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        init {
            view.findViewById<TextView>(Id.txtKeywordName)
                .setOnClickListener { navigateToKeyword() }
            view.findViewById<TextView>(Id.txtkeywordCount)
                .setOnClickListener { navigateToKeyword() }
            view.findViewById<CircleImageView>(Id.imgKeyword)
                .setOnClickListener { navigateToKeyword() }

            view.findViewById<FollowUnFollowView>(Id.followUnfollowView).apply {
                // Only the first keyword whose id string equals the reported userId is updated; if
                // none matches, nothing changes, but this holder's row is still rebound.
                onStatusChangeListener = {
                    val list = keywords.firstOrNull {list ->
                        list?.keyword_id.toString() == it.userId
                    }
                    list?.let {list -> list.follow_status = it.followStatus }
                    notifyItemChanged(adapterPosition)
                }
            }
        }

        /**
         * The stored isHashTag preference picks the screen, and the keyword at this holder's
         * current position is passed under the extra key "hastagName".
         */
        private fun navigateToKeyword() {
            val intent = if (AppPreferences.getBoolean2(ctx, "isHashTag")) {
                Intent(ctx, HashtagActivity::class.java)
            } else {
                Intent(ctx, HashtagNonTradeActivity::class.java)
            }
            intent.putExtra("hastagName", keywords[adapterPosition]?.keyword)
            ctx.startActivity(intent)
        }
    }
}
