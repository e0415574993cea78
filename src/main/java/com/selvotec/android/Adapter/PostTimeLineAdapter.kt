package com.selvotec.android.Adapter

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

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.selvotec.android.Activity.NewsFeed.VideoTimeLineActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R
import com.selvotec.android.ViewIds
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.widgets.ExoPlayerRecyclerView
import com.selvotec.android.utils.UtilsKt

import de.hdodenhof.circleimageview.CircleImageView

class PostTimeLineAdapter(
    private var playerRecyclerView: ExoPlayerRecyclerView?,
    val activity: BaseActivity,
    private val feedMode: Int?
) : androidx.j.i<PostDetailsModel, RecyclerView.ViewHolder>(FeedTimeLineAdapter.diffCallback) {

    private var imageViewType = 0
    private val videoViewType = 1
    private var lastAction = ""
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

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val mediaObject = a(position)
        val url = mediaObject?.postImage
        when (holder) {
            is ImageViewHolder -> {
                var bitmap: Bitmap? = null
                var retriever: MediaMetadataRetriever? = null
                try {
                    retriever = MediaMetadataRetriever()
                    retriever.setDataSource(url, HashMap())
                    bitmap = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    retriever?.release()
                }
                val options = RequestOptions()
                    .diskCacheStrategy(com.bumptech.glide.load.engine.j.a)
                Glide.with(activity)
                    .load(bitmap)
                    .apply(options)
                    .into(holder.itemView.findViewById<ImageView>(ViewIds.Id.imgThumbnail))
            }
            is VideoViewHolder -> {
                playerRecyclerView?.setMediaObjects(ArrayList(a()))
                holder.bindModel(mediaObject)

                holder.itemView.apply {
                    // Check If Comment is allowed
                    val allowComment = findViewById<ImageView>(ViewIds.Id.img_comment)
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
                        String.format("", mediaObject?.firstName, mediaObject?.lastName)
                    findViewById<TextView>(ViewIds.Id.text_handle).text =
                        String.format("", mediaObject?.accountHandle)

                    // Post Image
                    UtilsKt.loadProfileImage(findViewById<ImageView>(ViewIds.Id.ivMediaCoverImage),
                        Uri.parse(mediaObject?.postImage)
                    )

                    // Posted Time
                    findViewById<TextView>(ViewIds.Id.txt_posted_ago).text =
                        "Posted " + mediaObject?.createdAt?.let { UtilsKt.toRelativeTime(it) }

                    bindLikeSection(holder, mediaObject)

                    // Comment count
                    if (lastAction == "comment") {
                        val lblCommentCount = findViewById<TextSwitcher>(ViewIds.Id.lbl_comment_count)
                        lblCommentCount.inAnimation = slideInAnimation
                        findViewById<TextSwitcher>(ViewIds.Id.lbl_comment_count).setText(mediaObject?.postDataCommentCount?.let { UtilsKt.formatCompactCount(it) })
                        findViewById<TextSwitcher>(ViewIds.Id.lbl_comment_count).outAnimation = slideOutAnimation
                        lastAction = ""
                    } else {
                        findViewById<TextSwitcher>(ViewIds.Id.lbl_comment_count).setCurrentText(mediaObject?.postDataCommentCount?.let { UtilsKt.formatCompactCount(it) })
                    }

                    // Owner's Count
                    findViewById<TextView>(ViewIds.Id.lbl_owner_count).text =
                        mediaObject?.postOwnerCount?.let { UtilsKt.formatCompactCount(it) }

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

                    findViewById<TextView>(ViewIds.Id.txt_description).text = ""
                    if (!mediaObject?.postDataDescription.isNullOrBlank()) {
                        findViewById<TextView>(ViewIds.Id.txt_description).visibility = View.VISIBLE
                        findViewById<TextView>(ViewIds.Id.txt_description).text =
                            UtilsKt.linkifyMentions(mediaObject?.postDataDescription, activity)
                    } else {
                        findViewById<TextView>(ViewIds.Id.txt_description).visibility = View.GONE
                    }

                    // User's Image
                    Glide.with(activity.applicationContext).clear(findViewById<CircleImageView>(ViewIds.Id.img_user_image))
                    UtilsKt.loadProfileImage(findViewById<CircleImageView>(ViewIds.Id.img_user_image),
                        Uri.parse(mediaObject?.image)
                    )

                    // Post #Hashtags
                    findViewById<TextView>(ViewIds.Id.txtKeyword).text = ""
                    findViewById<TextView>(ViewIds.Id.txtKeyword1).text = ""
                    findViewById<TextView>(ViewIds.Id.txtKeyword2).text = ""
                    mediaObject?.postHashTags?.let {
                        if (mediaObject.toString().trim().isNotEmpty()) {
                            val strArray = mediaObject.postHashTags?.trim()?.split(",".toRegex())
                                ?.dropLastWhile { it.isEmpty() }?.toTypedArray()
                            if (strArray != null) {
                                for (j in strArray.indices) {
                                    when (j) {
                                        0 -> findViewById<TextView>(ViewIds.Id.txtKeyword).text = String.format("", strArray[j].trim(*charArrayOf()))
                                        1 -> findViewById<TextView>(ViewIds.Id.txtKeyword1).text = String.format("", strArray[j].trim(*charArrayOf()))
                                        2 -> findViewById<TextView>(ViewIds.Id.txtKeyword2).text = String.format("", strArray[j].trim(*charArrayOf()))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun bindLikeSection(viewHolder: VideoViewHolder, mediaObject: PostDetailsModel?) {
        viewHolder.itemView.findViewById<ImageView>(ViewIds.Id.img_like).isClickable =
            mediaObject != null && mediaObject.likeStatus == 0
        viewHolder.itemView.findViewById<ImageView>(ViewIds.Id.img_like).setImageResource(if (mediaObject != null && mediaObject.likeStatus == 0)
            R.drawable.ic_like_unfilled else R.drawable.ic_like_fill)
        // Set like Count
        if (lastAction == "like") {
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).outAnimation = slideOutAnimation
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).setText(
                mediaObject?.postDataLikeCount?.let { UtilsKt.formatCompactCount(it) }
            )
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).inAnimation = slideInAnimation
            lastAction = ""
        } else {
            viewHolder.itemView.findViewById<TextSwitcher>(ViewIds.Id.lbl_like_count).setCurrentText(
                mediaObject?.postDataLikeCount?.let { UtilsKt.formatCompactCount(it) }
            )
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (feedMode == 1) {
            videoViewType
        } else {
            this.imageViewType
        }
    }

    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: View?
        fun bindModel(mediaObject: PostDetailsModel?) {
            rootView?.tag = this
        }

        init {
            rootView = itemView
        }
    }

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
