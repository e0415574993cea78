/*
 * Feeds a paged list of posts into a RecyclerView, either as video-style cards or as plain
 * thumbnails, with one layout for the whole list chosen by feedMode. PagedListAdapter diffs pages
 * with FeedTimeLineAdapter's callback, and getItem supplies the post that onBindViewHolder writes
 * into each row. Video rows handle liking and commenting: a tap starts a network call or opens the
 * comment screen, and the outcome is recorded in the shared lastAction flag. The next bind then
 * animates the matching counter and clears the flag. Each video bind also passes the full current
 * list to the attached player view.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.ViewIds
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.NewsFeed.Activity_Comment
import com.selvotec.android.Activity.NewsFeed.VideoTimeLineActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.widgets.ExoPlayerRecyclerView
import com.selvotec.android.utils.formatCompactCount
import com.selvotec.android.utils.linkifyMentions
import com.selvotec.android.utils.loadProfileImage
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.utils.toRelativeTime

import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * playerRecyclerView may be null, in which case video rows bind without handing the list to a
 * player. feedMode 1 selects video cards, and every other value, including null, selects
 * thumbnails.
 */
class PostTimeLineAdapter(
    private var playerRecyclerView: ExoPlayerRecyclerView?,
    val activity: BaseActivity,
    private val feedMode: Int?
) : PagedListAdapter<PostDetailsModel, RecyclerView.ViewHolder>(FeedTimeLineAdapter.diffCallback) {

    /**
     * These are the view-type codes. getItemViewType returns only these two, so this adapter's own
     * type choice never reaches the exception in onCreateViewHolder.
     */
    private var imageViewType = 0
    private val videoViewType = 1
    /**
     * Shared across all rows: "like" or "comment" makes the next bind of that counter animate,
     * after which the flag resets to empty.
     */
    private var lastAction = ""
    /**
     * Each animation is loaded once per adapter and reused by every row's TextSwitcher.
     */
    private val slideInAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_in)
    private val slideOutAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.slide_out)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            imageViewType -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.template_image_thumbnail, parent, false)
                ImageViewHolder(view, parent)
            }
            videoViewType -> {
                val view = LayoutInflater.from(activity).inflate(R.layout.fragment_time_line_video, parent, false)
                VideoViewHolder(view)
            }
            else -> throw IllegalArgumentException("No item supported.")
        }
    }

    /**
     * getItem may return null for a placeholder the paged list has not loaded yet, so every read
     * of the post below is null-safe.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mediaObject = getItem(position)
        val url = mediaObject?.postImage
        when (holder) {
            is ImageViewHolder -> {
                // The thumbnail is a frame grabbed from the postImage URL itself. getFrameAtTime
                // takes microseconds, so 1 asks for the frame closest to the very start, and the
                // extraction runs on the thread that binds the row.
                var bitmap: Bitmap? = null
                var retriever: MediaMetadataRetriever? = null
                try {
                    retriever = MediaMetadataRetriever()
                    retriever.setDataSource(url, HashMap())
                    bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                } catch (e: Exception) {
                    // If the URL is null or cannot be read, bitmap stays null and Glide is given
                    // null.
                    e.printStackTrace()
                } finally {
                    // The retriever is released in finally so it is freed whether or not
                    // extraction succeeded.
                    retriever?.release()
                }
                val options = RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                Glide.with(activity)
                    .load(bitmap)
                    .apply(options)
                    .into(holder.itemView.findViewById<ImageView>(ViewIds.Id.imgThumbnail))
            }
            is VideoViewHolder -> {
                // The adapter's whole current list is copied into the player view on every video
                // bind, so the player's list follows the latest loaded pages.
                playerRecyclerView?.setMediaObjects(ArrayList(currentList.orEmpty()))
                // Tags the row's root view with its holder.
                holder.bindModel(mediaObject)

                holder.itemView.apply {
                    // Check If Comment is allowed
                    val allowComment = findViewById<ImageView>(ViewIds.Id.img_comment)
                    // The comment icon depends on the post's permission value. 1 shows the enabled
                    // icon, and 3 shows it only when the stored is_verify preference is 1. Any
                    // other value, or a null post, shows the disabled icon.
                    val commentRes = when (mediaObject?.postDataAllowComments) {
                        1 -> R.drawable.ic_comment
                        3 -> {
                            if (AppPreferences.getInt2(activity, "is_verify") == 1)
                                R.drawable.ic_comment else R.drawable.ic_disable_comments
                        }
                        else -> R.drawable.ic_disable_comments
                    }
                    allowComment.setImageResource(commentRes)

                    // User Name & Handle
                    findViewById<TextView>(ViewIds.Id.txt_username).text =
                        String.format("%s %s", mediaObject?.firstName, mediaObject?.lastName)
                    findViewById<TextView>(ViewIds.Id.text_handle).text =
                        String.format("@%s", mediaObject?.accountHandle)

                    // Post Image
                    loadProfileImage(findViewById<ImageView>(R.id.ivMediaCoverImage),
                        mediaObject?.postImage?.let { Uri.parse(it) }
                    )

                    // Posted Time
                    findViewById<TextView>(ViewIds.Id.txt_posted_ago).text =
                        "Posted " + mediaObject?.createdAt?.let { it.toRelativeTime() }

                    // Like icon, clickability and like counter are bound in bindLikeSection, which
                    // also consumes a pending "like" action.
                    bindLikeSection(holder, mediaObject)

                    // Comment count
                    if (lastAction == "comment") {
                        // When the last action was a comment, setText plays the slide animation
                        // for the new count. Clearing lastAction stops later binds from animating
                        // too, and whichever video row binds first consumes the flag.
                        val lblCommentCount = findViewById<TextSwitcher>(ViewIds.Id.lbl_comment_count)
                        lblCommentCount.inAnimation = slideInAnimation
                        findViewById<TextSwitcher>(R.id.lbl_comment_count).setText(mediaObject?.postDataCommentCount?.let { formatCompactCount(it) })
                        findViewById<TextSwitcher>(ViewIds.Id.lbl_comment_count).outAnimation = slideOutAnimation
                        lastAction = ""
                    } else {
                        // setCurrentText swaps the count in without animation, which is the normal
                        // case while scrolling and on first binds.
                        findViewById<TextSwitcher>(R.id.lbl_comment_count).setCurrentText(mediaObject?.postDataCommentCount?.let { formatCompactCount(it) })
                    }

                    // Owner's Count
                    findViewById<TextView>(ViewIds.Id.lbl_owner_count).text =
                        mediaObject?.postOwnerCount?.let { formatCompactCount(it) }

                    // Check If User Is Verified
                    findViewById<ImageView>(ViewIds.Id.ivIsUserVerified).visibility =
                        if (mediaObject != null && mediaObject.isVerifiedAccount == 1) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }

                    // Post Description
                    findViewById<TextView?>(ViewIds.Id.txt_description)?.movementMethod =
                        LinkMovementMethod.getInstance()

                    // The description is reset first because rows are recycled; otherwise a
                    // previous post's text could remain on a post without one.
                    findViewById<TextView>(ViewIds.Id.txt_description).text = ""
                    // A null or blank description hides the view. Otherwise linkifyMentions builds
                    // the text, and the LinkMovementMethod set above makes its links tappable.
                    if (!mediaObject?.postDataDescription.isNullOrBlank()) {
                        findViewById<TextView>(ViewIds.Id.txt_description).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.Id.txt_description).text =
                            linkifyMentions(mediaObject?.postDataDescription, activity)
                    } else {
                        findViewById<TextView>(ViewIds.Id.txt_description).visibility = View.GONE
                    }

                    // User's Image
                    Glide.with(activity.applicationContext).clear(findViewById<CircleImageView>(ViewIds.Id.img_user_image))
                    // The Glide clear above cancels any request still loading into this recycled
                    // view, so a previous user's image cannot arrive after this one.
                    loadProfileImage(findViewById<CircleImageView>(R.id.img_user_image),
                        mediaObject?.image?.let { Uri.parse(it) }
                    )

                    // Post #Hashtags
                    findViewById<TextView>(ViewIds.Id.txtKeyword).text = ""
                    // All three hashtag slots are emptied first so recycled rows do not show an
                    // earlier post's tags.
                    findViewById<TextView>(ViewIds.Id.txtKeyword1).text = ""
                    findViewById<TextView>(ViewIds.Id.txtKeyword2).text = ""
                    mediaObject?.postHashTags?.let {
                        if (mediaObject.toString().trim().isNotEmpty()) {
                            // Tags are comma-separated, dropLastWhile removes trailing empty
                            // entries, and only the first three fill the slots. For
                            // "travel,food,sun,fun," the split gives five entries and the empty
                            // last one is dropped. The slots then show "#travel", "#food" and
                            // "#sun", and "fun" is not shown.
                            val strArray = mediaObject.postHashTags?.trim()?.split(",".toRegex())
                                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                            if (strArray != null) {
                                for (j in strArray.indices) {
                                    when (j) {
                                        0 -> findViewById<TextView>(R.id.txtKeyword).text = String.format("#%s", strArray[j].trim(*charArrayOf()))
                                        1 -> findViewById<TextView>(R.id.txtKeyword1).text = String.format("#%s", strArray[j].trim(*charArrayOf()))
                                        2 -> findViewById<TextView>(R.id.txtKeyword2).text = String.format("#%s", strArray[j].trim(*charArrayOf()))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null post, or any likeStatus other than 0, leaves the icon filled and not clickable.
     */
    private fun bindLikeSection(viewHolder: VideoViewHolder, mediaObject: PostDetailsModel?) {
        viewHolder.itemView.findViewById<ImageView>(ViewIds.Id.img_like).isClickable =
            mediaObject != null && mediaObject.likeStatus == 0
        viewHolder.itemView.findViewById<ImageView>(ViewIds.Id.img_like).setImageResource(if (mediaObject != null && mediaObject.likeStatus == 0)
            R.drawable.ic_like_unfilled else R.drawable.ic_like_fill)
        // Set like Count
        if (lastAction == "like") {
            // Like the comment counter, a pending "like" animates the new count and then clears
            // the flag; otherwise the count is set without animation.
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).outAnimation = slideOutAnimation
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).setText(
                mediaObject?.postDataLikeCount?.let { formatCompactCount(it) }
            )
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).inAnimation = slideInAnimation
            lastAction = ""
        } else {
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).setCurrentText(
                mediaObject?.postDataLikeCount?.let { formatCompactCount(it) }
            )
        }
    }

    /**
     * Position is ignored, so every row in one adapter has the same type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (feedMode == 1) {
            videoViewType
        } else {
            this.imageViewType
        }
    }

    /**
     * Click listeners are set once per holder in init and read adapterPosition at tap time, so
     * they act on whichever post the holder currently shows.
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View?
        fun bindModel(mediaObject: PostDetailsModel?) {
            rootView?.tag = this
        }

        init {
            rootView = itemView
            itemView.findViewById<ImageView>(R.id.img_like).setOnClickListener { likePost(adapterPosition) }
            // lastAction is set before the comment screen opens, so a later video bind animates
            // the comment count. A null item does nothing.
            itemView.findViewById<ImageView>(R.id.img_comment).setOnClickListener {
                getItem(adapterPosition)?.let {
                    lastAction = "comment"
                    activity.startActivity(Activity_Comment.createIntent(activity, it.postId))
                }
            }
        }
    }

    /**
     * Only an unliked post is clickable (bindLikeSection), so this only ever likes.
     */
    private fun likePost(position: Int) {
        // The tap-time position is kept and reused in the callback, and a null placeholder item is
        // ignored.
        val post = getItem(position) ?: return
        // The request runs on the io scheduler, and its result is handled on the main thread,
        // where the adapter can be updated.
        val disposable = ApiUtils.getApiService(activity)
            .likePost(post.postId, post.isShare.toString(), post.ownerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWithResponse {
                // On errCode 200 the cached post is updated in place: likeStatus becomes 1 and, if
                // data is present, the server's like count is stored. The row is then rebound with
                // lastAction set to "like", so bindLikeSection animates the counter.
                if (it.errCode == 200) {
                    post.likeStatus = 1
                    it.data?.let { like -> post.postDataLikeCount = like.postDataLikeCount }
                    lastAction = "like"
                    notifyItemChanged(position)
                } else {
                    // Any other code shows the server message in a snackbar for 2000 ms and leaves
                    // the post unchanged.
                    activity.showSnackbar(it.errMsg, 2000)
                }
            }
        // The subscription is handed to the activity to manage.
        activity.addDisposable(disposable)
    }

    /**
     * A thumbnail tap opens VideoTimeLineActivity with a bare intent, and no post data is passed.
     */
    inner class ImageViewHolder(itemView: View, parent: ViewGroup) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.findViewById<ImageView>(ViewIds.Id.imgThumbnail)
                .setOnClickListener {
                    val intent = Intent(activity, VideoTimeLineActivity::class.java)
                    activity.startActivity(intent)
                }
        }
    }
}
