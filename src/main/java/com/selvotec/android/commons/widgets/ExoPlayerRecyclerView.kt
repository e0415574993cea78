package com.selvotec.android.commons.widgets

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R

/**
 * A feed list that plays the video of the row most in view once scrolling stops. One player is
 * moved from row to row: it is put over the row's cover image (R.id.ivMediaCoverImage), which is
 * hidden while the video shows. The player is the platform VideoView, playing the post's
 * postImage URL.
 */
class ExoPlayerRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {

    /**
     * Indexes must match adapter positions; playVideo looks up postImage by the visible row's
     * position.
     */
    private var mediaObjects: ArrayList<PostDetailsModel> = ArrayList()
    private var autoPlay = true
    private var videoView: VideoView? = null
    private var playingRow: View? = null
    private var playingPosition = NO_POSITION

    init {
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Auto-play off holds only until the user scrolls.
                if (newState == SCROLL_STATE_DRAGGING) autoPlay = true
                if (newState == SCROLL_STATE_IDLE && autoPlay) playVideo()
            }
        })
        addOnChildAttachStateChangeListener(object : OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {}

            override fun onChildViewDetachedFromWindow(view: View) {
                // A recycled row may be rebound to another post, so the player is taken out and
                // the cover restored when the playing row leaves.
                if (view == playingRow) stopPlayer()
            }
        })
    }

    fun setMediaObjects(mediaObjects: ArrayList<PostDetailsModel>) {
        this.mediaObjects = mediaObjects
    }

    fun setAutoPlay(autoPlay: Boolean) {
        this.autoPlay = autoPlay
        if (!autoPlay) stopPlayer()
    }

    /** Picks the video row with the most of its height in view and plays it. */
    fun playVideo() {
        val manager = layoutManager as? LinearLayoutManager ?: return
        val first = manager.findFirstVisibleItemPosition()
        val last = manager.findLastVisibleItemPosition()
        // NO_POSITION here means no row is laid out, for example, an empty list.
        if (first == NO_POSITION) return
        var target = NO_POSITION
        var targetVisible = 0
        for (position in first..last) {
            val row = manager.findViewByPosition(position) ?: continue
            // Rows without a cover image aren't video rows and are never picked.
            if (row.findViewById<ImageView>(R.id.ivMediaCoverImage) == null) continue
            // Pixels in view, clipped to the list: a row at top -100 and bottom 300 counts 300.
            // With a strict >, a tie keeps the upper row.
            val visible = minOf(row.bottom, height) - maxOf(row.top, 0)
            if (visible > targetVisible) {
                target = position
                targetVisible = visible
            }
        }
        // The row already playing keeps playing without a restart.
        if (target == NO_POSITION || target == playingPosition) return
        val url = mediaObjects.getOrNull(target)?.postImage ?: return
        val row = manager.findViewByPosition(target) ?: return
        val cover = row.findViewById<ImageView>(R.id.ivMediaCoverImage)
        // The player is laid over the cover at full size, which needs a FrameLayout parent.
        val container = cover.parent as? FrameLayout ?: return

        // This removes the player from its previous row first; a View can have only one parent, so
        // addView would otherwise throw.
        stopPlayer()
        val player = videoView ?: VideoView(context).also { videoView = it }
        container.addView(player, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // INVISIBLE, not GONE, keeps the cover's size, so the frame and the player filling it keep
        // the row's height.
        cover.visibility = View.INVISIBLE
        playingRow = row
        playingPosition = target
        player.setOnPreparedListener { it.isLooping = true }
        player.setVideoURI(Uri.parse(url))
        player.start()
    }

    private fun stopPlayer() {
        val player = videoView ?: return
        player.stopPlayback()
        (player.parent as? ViewGroup)?.removeView(player)
        playingRow?.findViewById<ImageView>(R.id.ivMediaCoverImage)?.visibility = View.VISIBLE
        playingRow = null
        playingPosition = NO_POSITION
    }

    /** Stops playing and lets the player go. */
    fun release() {
        stopPlayer()
        // The next playVideo builds a new VideoView.
        videoView = null
    }
}
