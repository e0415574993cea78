/*
 * Binds a paged list of PostDetailsModel either as full cards or, in grid mode, as image tiles,
 * and runs each action a card offers. Each holder sets its listeners once, in CardHolder or
 * GridHolder. On a tap, a listener looks up the post by the holder's current adapter position, so
 * a recycled view acts on the item it shows now. API calls run on io and handle the answer on the
 * main thread. On success they change the PostDetailsModel in place and call notifyItemChanged,
 * while delete and mute call moreOptionClick(true) so the host reloads the list.
 */
package com.selvotec.android.Adapter

import android.content.Intent
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.Account.PostDetailActivity
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Activity.NewsFeed.Activity_Comment
import com.selvotec.android.Activity.NewsFeed.HashtagActivity
import com.selvotec.android.Activity.NewsFeed.HashtagNonTradeActivity
import com.selvotec.android.Activity.NewsFeed.VideoTimeLineActivity
import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Activity.NewsFeed.PostOwnerActivity
import com.selvotec.android.Activity.Post.CreatePostFragment
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Constants.AppUtils
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Fragment.Feed.ReportPostDialog
import com.selvotec.android.Fragment.Trade.Fragment_BidSent
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.BidEditAskRequest
import com.selvotec.android.Model.BidReceivedModel
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.Model.PlaceBidRequest
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.formatNumberTwoToFourDecimals
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.loadProfileImage
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.toFollowStatusValue
import com.selvotec.android.utils.toRelativeTime
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

/**
 * Paged feed of post cards: header, image, description, hashtags, like / comment / share counts,
 * the card menu and the trade panel (bid, buy, ask, accept). In grid mode only the images show.
 * moreOptionClick(true) asks the host to reload the list after a change the card cannot show by
 * itself (post deleted, user muted).
 */
class FeedTimeLineAdapter(
    private val recyclerView: RecyclerView,
    private val context: BaseActivity,
    private val postType: PostType,
    private val moreOptionClick: (Boolean) -> Unit
) : PagedListAdapter<PostDetailsModel, RecyclerView.ViewHolder>(diffCallback) {

    /**
     * The two trade steps that need a confirmation dialog first; confirmTradeAction picks both the
     * dialog text and the call from this value.
     */
    enum class TradeAction {
        AcceptBid,
        BuyBid
    }

    /**
     * title is the menu label and, for ShareLink, also the chooser title. Menus map item ids back
     * to entries through list positions, not through ordinals.
     */
    enum class PostAction(val title: String) {
        EditPost("Edit Post"),
        Bookmark("Bookmark"),
        DeletePost("Delete Post"),
        UnBookmark("Remove Bookmark"),
        UnFollow("Unfollow"),
        Follow("Follow"),
        ReportPost("Report Post"),
        Mute("Mute"),
        UnMute("Unmute"),
        CopyLink("Copy Link"),
        ShareLink("Share Link")
    }

    /**
     * true shows cards, false shows image tiles. getItemViewType reads this flag, so a switch
     * needs the full notifyDataSetChanged to recreate holders with the other layout.
     */
    private var listMode = true
    /**
     * Read once when the adapter is built, and compared with post owners in isOwnPost; a missing
     * id becomes empty text.
     */
    private val userId: String = AppPreferences.getEncryptedString(context, "user_id") ?: ""

    fun setListMode() {
        listMode = true
        notifyDataSetChanged()
    }

    fun setGridMode() {
        listMode = false
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int = if (listMode) TYPE_CARD else TYPE_GRID

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == TYPE_GRID) {
            GridHolder(LayoutInflater.from(context).inflate(R.layout.item_staggered, parent, false))
        } else {
            CardHolder(LayoutInflater.from(context).inflate(R.layout.news_feed_timeline_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItem returns null for a row whose data is not loaded yet, and such a row is left
        // unbound.
        val post = getItem(position) ?: return
        when (holder) {
            is GridHolder -> loadPostImage(post, holder.itemView.findViewById(R.id.ivPostGridImage))
            is CardHolder -> bindCard(holder, post)
        }
    }

    private fun isOwnPost(post: PostDetailsModel) = post.ownerId == userId

    private fun isVideo(post: PostDetailsModel) = post.postType == "video"

    private fun loadPostImage(post: PostDetailsModel, imageView: ImageView) {
        Glide.with(context)
            .load(post.postImage)
            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.default_img).dontAnimate())
            .into(imageView)
    }

    private fun bindCard(holder: CardHolder, post: PostDetailsModel) {
        holder.itemView.apply {
            findViewById<ImageView>(R.id.imgFeedUser).loadProfileImage(Uri.parse(post.image ?: ""))
            findViewById<TextView>(R.id.txtFeedUserName).text = String.format("%s %s", post.firstName, post.lastName)
            findViewById<TextView>(R.id.txtFeedUserHandle).text = String.format("@%s", post.accountHandle)
            findViewById<ImageView>(R.id.ivFeedVerified).visibility = if (post.isVerifiedAccount == 1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.txtFeedPostedAgo).text = post.createdAt?.toRelativeTime() ?: ""
            findViewById<TextView>(R.id.txtFeedActivityStrip).apply {
                // A null or blank strip hides the line instead of showing an empty row.
                visibility = if (post.activity_strip.isNullOrBlank()) View.GONE else View.VISIBLE
                text = post.activity_strip ?: ""
            }

            loadPostImage(post, findViewById(R.id.imgFeedPost))
            findViewById<ImageView>(R.id.ivFeedVideo).visibility = if (isVideo(post)) View.VISIBLE else View.GONE

            findViewById<TextView>(R.id.txtFeedDescription).apply {
                movementMethod = LinkMovementMethod.getInstance()
                visibility = if (post.postDataDescription.isNullOrBlank()) View.GONE else View.VISIBLE
                // The LinkMovementMethod set above makes the mention spans from linkifyMentions
                // clickable.
                text = if (post.postDataDescription.isNullOrBlank()) "" else linkifyMentions(post.postDataDescription, context)
            }

            // Up to three hashtags, from the comma separated list
            val keywordViews = listOf(
                findViewById<TextView>(R.id.txtFeedKeyword),
                findViewById<TextView>(R.id.txtFeedKeyword1),
                findViewById<TextView>(R.id.txtFeedKeyword2)
            )
            // Example: "art, ,photo," gives [art, photo], because blank parts are dropped. The
            // first two views then show #art and #photo and the third is hidden. A fourth tag is
            // never shown.
            val tags = post.postHashTags.orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
            keywordViews.forEachIndexed { index, textView ->
                textView.text = if (index < tags.size) String.format("#%s", tags[index]) else ""
                textView.visibility = if (index < tags.size) View.VISIBLE else View.GONE
            }

            findViewById<ImageView>(R.id.ivFeedLike).setImageResource(
                if (post.likeStatus == 1) R.drawable.ic_like_fill else R.drawable.ic_like_unfilled
            )
            // A missing count shows as 0, here and for the next three counts.
            findViewById<TextView>(R.id.txtFeedLikeCount).text = (post.postDataLikeCount ?: 0L).formatCompactCount()
            findViewById<ImageView>(R.id.ivFeedComment).setImageResource(
                if (commentsAllowed(post)) R.drawable.ic_comment else R.drawable.ic_disable_comments
            )
            findViewById<TextView>(R.id.txtFeedCommentCount).text = (post.postDataCommentCount ?: 0L).formatCompactCount()
            findViewById<TextView>(R.id.txtFeedShareCount).text = (post.postDataShareCount ?: 0L).formatCompactCount()
            findViewById<TextView>(R.id.txtFeedOwnerCount).text = (post.postOwnerCount ?: 0L).formatCompactCount()
        }
        bindTradePanel(holder, post)
    }

    /**
     * 1 allows everyone, 3 allows verified accounts only, anything else turns comments off.
     */
    private fun commentsAllowed(post: PostDetailsModel): Boolean = when (post.postDataAllowComments) {
        1 -> true
        // This reads the current user's own is_verify flag, not the owner's. For example, a post
        // with value 3 lets a user with is_verify 1 comment and blocks everyone else.
        3 -> AppPreferences.getInt2(context, "is_verify") == 1
        else -> false
    }

    private fun bindTradePanel(holder: CardHolder, post: PostDetailsModel) {
        holder.itemView.apply {
            // The itd string is appended to every amount in the panel.
            val itd = context.getString(R.string.itd)
            findViewById<TextView>(R.id.txtFeedTrade).visibility = if (post.isTradable == 1) View.VISIBLE else View.GONE
            findViewById<View>(R.id.expandLayoutTrade).visibility = if (post.isTradable == 1) View.VISIBLE else View.GONE
            // Each bind starts with the progress view hidden, so a recycled card does not carry
            // over a spinner.
            findViewById<View>(R.id.progress_bid_action).visibility = View.GONE
            findViewById<TextView>(R.id.text_ask_price).text =
                "Ask Price:\n${post.postDataAskPrice.formatNumberTwoToFourDecimals()} $itd"
            findViewById<TextView>(R.id.text_current_bid).text =
                "Current Bid:\n${(post.highestBid ?: 0.0).formatNumberTwoToFourDecimals()} $itd"
            findViewById<TextView>(R.id.text_my_bid).text =
                "My Bid:\n${post.postMybid.formatNumberTwoToFourDecimals()} $itd"

            val btnPlaceBid = findViewById<TextView>(R.id.btn_placebid)
            val btnBuy = findViewById<TextView>(R.id.btn_buy_bid)
            val btnSetAsk = findViewById<TextView>(R.id.btn_Set_Ask)
            val btnAccept = findViewById<TextView>(R.id.btn_accept_bid)
            val input = findViewById<EditText>(R.id.edt_place_bid)
            if (isOwnPost(post)) {
                // The owner sets or edits the ask and may accept the highest bid
                btnPlaceBid.visibility = View.GONE
                btnBuy.visibility = View.GONE
                findViewById<TextView>(R.id.text_my_bid).visibility = View.GONE
                btnSetAsk.visibility = View.VISIBLE
                // An ask of 0 means none is set, so the button reads Set Ask; an ask of 12.5 makes
                // it read Edit Ask.
                btnSetAsk.text = if (post.postDataAskPrice > 0.0) "Edit Ask" else "Set Ask"
                // Accept is offered only when some bid is above 0; a null highest bid counts as 0.
                btnAccept.visibility = if ((post.highestBid ?: 0.0) > 0.0) View.VISIBLE else View.GONE
                input.hint = "Ask price in $itd"
            } else {
                // Others place or edit a bid, and may buy when an ask is set
                btnSetAsk.visibility = View.GONE
                btnAccept.visibility = View.GONE
                btnPlaceBid.visibility = View.VISIBLE
                // A postMybid above 0 means this user has already bid, so the button reads Edit
                // Bid and the My Bid line shows.
                btnPlaceBid.text = if (post.postMybid > 0.0) "Edit Bid" else "Place Bid"
                findViewById<TextView>(R.id.text_my_bid).visibility = if (post.postMybid > 0.0) View.VISIBLE else View.GONE
                // Buy needs an ask above 0, the same test the owner's button uses.
                btnBuy.visibility = if (post.postDataAskPrice > 0.0) View.VISIBLE else View.GONE
                input.hint = "Bid amount in $itd"
            }
        }
    }

    private fun currentPost(holder: RecyclerView.ViewHolder): PostDetailsModel? {
        // adapterPosition is NO_POSITION while the holder is being removed or the list is
        // changing; the tap then does nothing.
        val position = holder.adapterPosition
        return if (position == RecyclerView.NO_POSITION) null else getItem(position)
    }

    private fun openProfile(post: PostDetailsModel) {
        context.startActivity(PublicProfileActivity.newIntent(context, post.ownerId))
    }

    private fun openHashtag(tag: CharSequence) {
        if (tag.isBlank()) return
        // The isHashTag preference chooses which hashtag screen opens. The # is stripped, so #art
        // is sent as art.
        val intent = if (AppPreferences.getBoolean2(context, "isHashTag")) {
            Intent(context, HashtagActivity::class.java)
        } else {
            Intent(context, HashtagNonTradeActivity::class.java)
        }
        context.startActivity(intent.putExtra("hastagName", tag.toString().replace("#", "")))
    }

    private fun openPost(post: PostDetailsModel) {
        if (isVideo(post)) {
            context.startActivity(Intent(context, VideoTimeLineActivity::class.java))
        } else {
            context.startActivity(PostDetailActivity.newIntentWithDetailsAndType(context, post, postType))
        }
    }

    private fun openUserList(post: PostDetailsModel, mode: UserListActivity.UserListMode) {
        // postId is text here and must parse as an Int; toInt throws on anything else.
        context.startActivity(UserListActivity.createIntent(context, mode, post.postId.toInt()))
    }

    private fun openPostOwners(post: PostDetailsModel) {
        context.startActivity(Intent(context, PostOwnerActivity::class.java).putExtra("post_id", post.postId))
    }

    private fun openComments(post: PostDetailsModel) {
        // Uses the same rule as the comment icon in bindCard, so a greyed icon and a refused tap
        // always match.
        if (!commentsAllowed(post)) {
            context.showSnackbar("Comments are turned off for this post", 2000)
            return
        }
        context.startActivity(
            Activity_Comment.createIntent(context, post.postId)
                .putExtra("ownerId", post.ownerId)
                .putExtra("profile_image", post.image)
                .putExtra("description", post.postDataDescription)
                .putExtra("posthashtag", post.postHashTags)
                .putExtra("name", String.format("%s %s", post.firstName, post.lastName))
                .putExtra("Handle", post.accountHandle)
                .putExtra("createdAt", post.createdAt ?: 0L)
        )
    }

    private fun toggleLike(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        val disposable = ApiUtils.getApiService(context)
            .likePost(post.postId, post.isShare.toString(), post.ownerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    // xor 1 flips 0 to 1 and 1 to 0, and only after a 200 reply. The like count is
                    // taken from the reply when it has data.
                    post.likeStatus = post.likeStatus xor 1
                    it.data?.let { like -> post.postDataLikeCount = like.postDataLikeCount }
                    notifyItemChanged(holder.adapterPosition)
                } else {
                    context.showSnackbar(it.errMsg, 2000)
                }
            }
        context.addDisposable(disposable)
    }

    private fun showShareOptions(anchor: View, holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        // Item ids 0, 1 and 2 are fixed here and matched in the listener below; any id other than
        // 0 or 1 copies the link.
        val popup = PopupMenu(context, anchor)
        popup.menu.add(0, 0, 0, "Share in the app")
        popup.menu.add(0, 1, 1, PostAction.ShareLink.title)
        popup.menu.add(0, 2, 2, PostAction.CopyLink.title)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> repost(holder, post)
                1 -> performPostAction(holder, post, PostAction.ShareLink)
                else -> performPostAction(holder, post, PostAction.CopyLink)
            }
            true
        }
        popup.show()
    }

    private fun repost(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        val map = HashMap<String, String>()
        map["post_id"] = post.postId
        map["other_user_id"] = post.ownerId
        val disposable = ApiUtils.getApiService(context).sharePost(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { context.showProgress() }
            .doOnSuccess { context.hideProgress2() }
            .doOnError { context.hideProgress2() }
            .subscribeWithResponse {
                // A repost counts as done on either 200 or 201. The share count then comes from
                // the reply when it has data.
                if (it.errCode == 200 || it.errCode == 201) {
                    post.shareStatus = 1
                    it.data?.let { share -> post.postDataShareCount = share.postDataShareCount }
                    notifyItemChanged(holder.adapterPosition)
                    context.showSnackbar("Post shared", 2000)
                } else {
                    context.showSnackbar(it.errMsg, 2000)
                }
            }
        context.addDisposable(disposable)
    }

    private fun showMoreOptions(anchor: View, holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        // The actions depend on who owns the post and on its flags. For example, another user's
        // post that is bookmarked, followed, not muted and not yet reported gives Remove Bookmark,
        // Unfollow, Mute, Report Post, Copy Link, Share Link.
        val actions = ArrayList<PostAction>()
        if (isOwnPost(post)) {
            actions.add(PostAction.EditPost)
            actions.add(PostAction.DeletePost)
        }
        actions.add(if (post.bookmarkStatus == 1) PostAction.UnBookmark else PostAction.Bookmark)
        if (!isOwnPost(post)) {
            // A null follow state counts as not followed, so Follow is offered.
            actions.add(if (post.isFollow == FollowStatus.UN_FOLLOW || post.isFollow == null) PostAction.Follow else PostAction.UnFollow)
            actions.add(if (post.hideStatus == 1) PostAction.UnMute else PostAction.Mute)
            if (post.reportStatus == 0) actions.add(PostAction.ReportPost)
        }
        actions.add(PostAction.CopyLink)
        actions.add(PostAction.ShareLink)

        val popup = PopupMenu(context, anchor)
        // Each item's id is its index in actions, and the click listener uses that index to find
        // the action again.
        actions.forEachIndexed { index, action -> popup.menu.add(0, index, index, action.title) }
        popup.setOnMenuItemClickListener { item ->
            performPostAction(holder, post, actions[item.itemId])
            true
        }
        popup.show()
    }

    private fun performPostAction(holder: RecyclerView.ViewHolder, post: PostDetailsModel, action: PostAction) {
        when (action) {
            PostAction.EditPost -> editPost(post)
            PostAction.Bookmark -> updateBookmark(holder, post, 1)
            PostAction.DeletePost -> confirmDelete(post)
            PostAction.UnBookmark -> updateBookmark(holder, post, 0)
            // Follow and UnFollow both go to updateFollow, because the request carries the current
            // state rather than the wanted one.
            PostAction.UnFollow -> updateFollow(holder, post)
            PostAction.Follow -> updateFollow(holder, post)
            PostAction.ReportPost -> reportPost(post)
            PostAction.Mute -> updateMute(post, 1)
            PostAction.UnMute -> updateMute(post, 0)
            PostAction.CopyLink -> {
                AppUtils.copyToClipboard(context, post.postUrl)
                context.showSnackbar("Link copied", 2000)
            }
            PostAction.ShareLink -> {
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, post.postUrl)
                context.startActivity(Intent.createChooser(intent, PostAction.ShareLink.title))
            }
        }
    }

    private fun editPost(post: PostDetailsModel) {
        // The extras carry the post's current values, so the edit screen opens already filled in.
        // The ask price and the scope setting are sent as text.
        context.startActivity(
            Intent(context, CreatePostFragment::class.java)
                .putExtra("isEdit", true)
                .putExtra("type", post.postType)
                .putExtra("editPostId", post.postId)
                .putExtra("imageUrl", post.postImage)
                .putExtra("postDataDescription", post.postDataDescription)
                .putExtra("postDataAskPrice", post.postDataAskPrice.toString())
                .putExtra("postDataScopeSetting", post.postDataScopeSetting.toString())
                .putExtra("postDataCommentCount", post.postDataAllowComments)
                .putExtra("posthashtag", post.postHashTags)
                .putExtra("other_user_id", post.ownerId)
                .putExtra("is_tradable", post.isTradable)
        )
    }

    private fun updateBookmark(holder: RecyclerView.ViewHolder, post: PostDetailsModel, status: Int) {
        val disposable = ApiUtils.getApiService(context).bookmarkPost(post.postId, status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    // The new status is stored only after a 200 reply; on failure the card keeps
                    // its old bookmark state.
                    post.bookmarkStatus = status
                    notifyItemChanged(holder.adapterPosition)
                    context.showSnackbar(it.data?.message ?: "", 2000)
                } else {
                    context.showSnackbar(it.errMsg, 2000)
                }
            }
        context.addDisposable(disposable)
    }

    private fun confirmDelete(post: PostDetailsModel) {
        val dialog = CommonDialogFragment.newInstance(
            positive = "DELETE",
            negative = "CANCEL",
            description = "Are you sure you want to delete this post?"
        )
        dialog.setNegativeCallback(DismissSheetFunction(dialog))
        // Only the positive button deletes, and the dialog is dismissed before the call starts.
        dialog.setPositiveCallback {
            dialog.dismiss()
            deletePost(post)
        }
        dialog.show(context.supportFragmentManager, "delete_post")
    }

    private fun deletePost(post: PostDetailsModel) {
        val disposable = ApiUtils.getApiService(context).deletePost(post.postId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { context.showProgress() }
            .doOnSuccess { context.hideProgress2() }
            .doOnError { context.hideProgress2() }
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    // The card is not removed here; the host reloads the list instead.
                    moreOptionClick.invoke(true)
                } else {
                    context.showSnackbar(it.errMsg, 2000)
                }
            }
        context.addDisposable(disposable)
    }

    private fun updateFollow(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        // As elsewhere in the app, the current status is sent and the server answers the new one
        val map = HashMap<String, String>()
        map["ouser_id"] = post.ownerId
        // A null state is sent as UN_FOLLOW. The reply's followStatus replaces the local value,
        // and if the reply has none the old value stays.
        map["follow_status"] = (post.isFollow ?: FollowStatus.UN_FOLLOW).toFollowStatusValue()
        val disposable = ApiUtils.getApiService(context).followUser(map)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    post.isFollow = it.data?.followStatus ?: post.isFollow
                    notifyItemChanged(holder.adapterPosition)
                    context.showSnackbar(it.data?.message ?: "", 2000)
                } else {
                    context.showSnackbar(it.errMsg, 2000)
                }
            }
        context.addDisposable(disposable)
    }

    private fun reportPost(post: PostDetailsModel) {
        val dialog = ReportPostDialog()
        // The dialog gets the post id as an argument and a callback built around this post object.
        dialog.arguments = android.os.Bundle().apply { putString("post_id", post.postId) }
        dialog.callback = ReportStatusUpdater(post)
        dialog.show(context.supportFragmentManager, "report_post")
    }

    /**
     * Muting hides the owner's posts from this feed, so the list is reloaded afterwards.
     */
    private fun updateMute(post: PostDetailsModel, status: Int) {
        val disposable = ApiUtils.getApiService(context).muteUnMuteUser(post.ownerId, status)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                if (it.errCode == 200) {
                    // hideStatus is set on the post before the host reloads, which matters to any
                    // holder still bound to this object.
                    post.hideStatus = status
                    context.showSnackbar(it.data?.message ?: "", 2000)
                    moreOptionClick.invoke(true)
                } else {
                    context.showSnackbar(it.errMsg, 2000)
                }
            }
        context.addDisposable(disposable)
    }

    // Trade panel

    private fun readAmount(holder: RecyclerView.ViewHolder): String? {
        // The trimmed text is returned, not the parsed number, so the request carries what the
        // user typed. For example, " 12.50 " is sent as "12.50", while "0", "-3" or "abc" show a
        // snackbar and give null.
        val value = holder.itemView.findViewById<EditText>(R.id.edt_place_bid).text.toString().trim()
        val amount = value.toDoubleOrNull()
        if (amount == null || amount <= 0.0) {
            context.showSnackbar("Please enter a valid amount", 2000)
            return null
        }
        return value
    }

    /**
     * Asks for the trade fee first, then confirms the bid with the fee it adds.
     */
    private fun confirmPlaceBid(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        val amount = readAmount(holder) ?: return
        val itd = context.getString(R.string.itd)
        // The fee comes as activity-scoped LiveData from TradesViewModel, and the dialog is built
        // once a value arrives.
        ViewModelProviders.of(context).get(TradesViewModel::class.java).callTradeFeeAPI()
            .observe(context, Observer { fee ->
                if (fee == null) {
                    context.showSnackbar("Could not load the trade fee, please try again", 2000)
                    return@Observer
                }
                // trade_fees_sender is a percentage: a bid of 50 with a fee of 2 gives 50 × 2 /
                // 100 = 1.
                val feeAmount = amount.toDouble() * fee.trade_fees_sender / 100
                val description = (if (post.postMybid > 0.0)
                    "Are you sure you want to change your bid to ${amount.toDouble().formatNumberTwoToFourDecimals()} $itd?"
                else
                    "Are you sure you want to bid ${amount.toDouble().formatNumberTwoToFourDecimals()} $itd on @${post.accountHandle}'s Post?") +
                        "\n${fee.trade_fees_sender.formatNumberTwoToFourDecimals()}% fee: ${feeAmount.formatNumberTwoToFourDecimals()} $itd"
                val dialog = CommonDialogFragment.newInstance(positive = "CONFIRM", negative = "CANCEL", description = description)
                dialog.setNegativeCallback(DismissDialogFunction(dialog))
                dialog.setPositiveCallback {
                    dialog.dismiss()
                    // The amount is still the text that readAmount returned, passed on unchanged.
                    placeBid(holder, post, amount)
                }
                dialog.show(context.supportFragmentManager, "place_bid")
            })
    }

    private fun placeBid(holder: RecyclerView.ViewHolder, post: PostDetailsModel, amount: String) {
        // The three place-bid consumers drive the panel's progress; the lambda treats 200 or 201
        // as success.
        tradeCall(ApiUtils.getTradeService().placeBid(PlaceBidRequest(post_id = post.postId, bid_amount = amount)),
            PlaceBidLoadingConsumer(holder), PlaceBidSuccessConsumer(holder), PlaceBidErrorConsumer(holder)) {
            if (it.errCode == 201 || it.errCode == 200) {
                holder.itemView.findViewById<EditText>(R.id.edt_place_bid).setText("")
                it.data?.let { bid ->
                    post.postMybid = bid.placed_bid
                    // highest_bid arrives as text; if it does not parse, the previous highest bid
                    // stays.
                    post.highestBid = bid.highest_bid.toDoubleOrNull() ?: post.highestBid
                }
                notifyItemChanged(holder.adapterPosition)
                context.showSnackbar("You have successfully placed bid for ${post.postMybid.formatNumberTwoToFourDecimals()} ${context.getString(R.string.itd)}", 3000)
            } else {
                // Failures use a snackbar that stays until the user dismisses it.
                context.showIndefiniteSnackbar(it.errMsg)
            }
        }
    }

    private fun setAsk(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        val amount = readAmount(holder) ?: return
        tradeCall(ApiUtils.getTradeService().updateAskPrice(BidEditAskRequest(post_id = post.postId, ask_price = amount)),
            SetAskLoadingConsumer(holder), SetAskSuccessConsumer(holder), SetAskErrorConsumer(holder)) {
            if (it.errCode == 201 || it.errCode == 200) {
                holder.itemView.findViewById<EditText>(R.id.edt_place_bid).setText("")
                // The ask comes from the reply when it parses and from the typed amount otherwise;
                // a typed 20 with no ask_price in the reply stores 20.0.
                post.postDataAskPrice = it.data?.ask_price?.toDoubleOrNull() ?: amount.toDouble()
                notifyItemChanged(holder.adapterPosition)
            } else {
                context.showIndefiniteSnackbar(it.errMsg)
            }
        }
    }

    private fun confirmTradeAction(holder: RecyclerView.ViewHolder, post: PostDetailsModel, action: TradeAction) {
        val itd = context.getString(R.string.itd)
        val description = when (action) {
            // The dialog shows the amounts the card currently holds: the highest bid for accept
            // and the ask for buy.
            TradeAction.AcceptBid -> "Are you sure you want to Accept bid of ${(post.highestBid ?: 0.0).formatNumberTwoToFourDecimals()} $itd?"
            TradeAction.BuyBid -> "Are you sure you want to buy @${post.accountHandle}'s Post for ${post.postDataAskPrice.formatNumberTwoToFourDecimals()} $itd?"
        }
        val dialog = CommonDialogFragment.newInstance(positive = "OK", negative = "Cancel", description = description)
        dialog.setNegativeCallback(DismissDialogFunction(dialog))
        dialog.setPositiveCallback {
            dialog.dismiss()
            when (action) {
                TradeAction.AcceptBid -> acceptBid(holder, post)
                TradeAction.BuyBid -> buyNow(holder, post)
            }
        }
        dialog.show(context.supportFragmentManager, "trade_action")
    }

    private fun buyNow(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        tradeCall(ApiUtils.getTradeService().buyNow(Fragment_BidSent.buyNowRequest(post.postId)),
            BuyBidLoadingConsumer(holder), BuyBidSuccessConsumer(holder), BuyBidErrorConsumer(holder)) {
            if (it.errCode == 200 || it.errCode == 201) {
                context.showSnackbar("You have bought @${post.accountHandle}'s Post", 3000)
                applyTradeState(holder, post, it.data)
            } else {
                context.showSnackbar(it.errMsg, 3000)
            }
        }
    }

    private fun acceptBid(holder: RecyclerView.ViewHolder, post: PostDetailsModel) {
        // A missing highest-bidder id is sent as empty text.
        tradeCall(ApiUtils.getTradeService().acceptBid(BidReceivedModel.BidAcceptRequest(post_id = post.postId, buyer_id = post.highestbid_userid ?: "")),
            BidProgressShowConsumer(holder), BidProgressSuccessConsumer(holder), BidProgressErrorConsumer(holder)) {
            if (it.errCode == 200 || it.errCode == 201) {
                context.showSnackbar("Bid accepted", 3000)
                applyTradeState(holder, post, it.data)
            } else {
                context.showSnackbar(it.errMsg, 3000)
            }
        }
    }

    /**
     * Buying and accepting answer with the post's new trade state, which the card then shows.
     */
    private fun applyTradeState(holder: RecyclerView.ViewHolder, post: PostDetailsModel, updated: PostDetailsModel?) {
        // A reply without data leaves the card as it was.
        updated ?: return
        // ownerId is copied too, so after a sale isOwnPost and the trade panel follow the new
        // owner.
        post.ownerId = updated.ownerId
        post.postDataAskPrice = updated.postDataAskPrice
        post.highestBid = updated.highestBid
        post.highestbid_userid = updated.highestbid_userid
        post.postMybid = updated.postMybid
        post.postOwnerCount = updated.postOwnerCount
        notifyItemChanged(holder.adapterPosition)
    }

    /**
     * Runs a trade call of the card's panel: [loading], [success] and [error] drive the panel's
     * progress, [onResult] handles the answer.
     */
    private fun <T> tradeCall(
        call: Observable<Response<T>>,
        loading: Consumer<Disposable>,
        success: Consumer<Response<T>>,
        error: Consumer<Throwable>,
        onResult: (BaseResponse<T>) -> Unit
    ) {
        // success and error come after observeOn, so they run on the main thread and may touch the
        // panel's views.
        val observable = call
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe(loading)
            .doOnNext(success)
            .doOnError(error)
        context.addDisposable(subscribeWithResponse(observable, onResult))
    }

    inner class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // Listeners are set once per holder. Each one resolves its post at tap time through
            // currentPost instead of capturing it at bind.
            val profileClick = View.OnClickListener { currentPost(this)?.let { openProfile(it) } }
            view.findViewById<View>(R.id.imgFeedUser).setOnClickListener(profileClick)
            view.findViewById<View>(R.id.txtFeedUserName).setOnClickListener(profileClick)
            view.findViewById<View>(R.id.txtFeedUserHandle).setOnClickListener(profileClick)
            view.findViewById<View>(R.id.imgFeedPost).setOnClickListener { currentPost(this)?.let { openPost(it) } }
            for (id in intArrayOf(R.id.txtFeedKeyword, R.id.txtFeedKeyword1, R.id.txtFeedKeyword2)) {
                // The tag is read from the text the view shows, so a hidden view with empty text
                // opens nothing.
                view.findViewById<TextView>(id).setOnClickListener { openHashtag((it as TextView).text) }
            }
            view.findViewById<View>(R.id.ivFeedLike).setOnClickListener { currentPost(this)?.let { toggleLike(this, it) } }
            view.findViewById<View>(R.id.ivFeedComment).setOnClickListener { currentPost(this)?.let { openComments(it) } }
            view.findViewById<View>(R.id.txtFeedLikeCount).setOnClickListener { currentPost(this)?.let { openUserList(it, UserListActivity.UserListMode.MODE_LIKE) } }
            view.findViewById<View>(R.id.txtFeedShareCount).setOnClickListener { currentPost(this)?.let { openUserList(it, UserListActivity.UserListMode.MODE_SHARE) } }
            view.findViewById<View>(R.id.txtFeedOwnerCount).setOnClickListener { currentPost(this)?.let { openPostOwners(it) } }
            view.findViewById<View>(R.id.ivFeedShare).setOnClickListener { anchor -> currentPost(this)?.let { showShareOptions(anchor, this, it) } }
            view.findViewById<View>(R.id.ivFeedMore).setOnClickListener { anchor -> currentPost(this)?.let { showMoreOptions(anchor, this, it) } }
            view.findViewById<View>(R.id.txtFeedTrade).setOnClickListener(ExpandToggleClickListener(this))
            view.findViewById<View>(R.id.btn_placebid).setOnClickListener { currentPost(this)?.let { confirmPlaceBid(this, it) } }
            view.findViewById<View>(R.id.btn_Set_Ask).setOnClickListener { currentPost(this)?.let { setAsk(this, it) } }
            view.findViewById<View>(R.id.btn_buy_bid).setOnClickListener { currentPost(this)?.let { confirmTradeAction(this, it, TradeAction.BuyBid) } }
            view.findViewById<View>(R.id.btn_accept_bid).setOnClickListener { currentPost(this)?.let { confirmTradeAction(this, it, TradeAction.AcceptBid) } }
        }
    }

    inner class GridHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            // A tile tap opens the post, the same as a tap on a card's image.
            view.findViewById<View>(R.id.ivPostGridImage).setOnClickListener { currentPost(this)?.let { openPost(it) } }
        }
    }

    companion object {
        /**
         * These view types follow listMode: cards in list mode, tiles in grid mode.
         */
        private const val TYPE_CARD = 0
        private const val TYPE_GRID = 1

        /**
         * Posts are matched by postId; a changed field on the same post rebinds its card.
         */
        val diffCallback = object : DiffUtil.ItemCallback<PostDetailsModel>() {
            // Two entries are the same item when their postId matches; a new postId counts as a
            // different post even if every other field is equal.
            override fun areItemsTheSame(oldItem: PostDetailsModel, newItem: PostDetailsModel): Boolean =
                oldItem.postId == newItem.postId

            // Whether a rebind is needed depends on PostDetailsModel's own equals.
            override fun areContentsTheSame(oldItem: PostDetailsModel, newItem: PostDetailsModel): Boolean =
                oldItem == newItem
        }
    }
}
