// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/** A black panel naming the video and its state; a tap plays a cued video. */
class YouTubePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle), YouTubePlayer.Provider {

    private val label = TextView(context).apply {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }
    private var player: StandInPlayer? = null

    init {
        setBackgroundColor(Color.BLACK)
        addView(label, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        setOnClickListener { player?.play() }
    }

    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        Handler(Looper.getMainLooper()).post {
            if (developerKey.isBlank()) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID)
                return@post
            }
            player?.release()
            val created = StandInPlayer { show(it) }
            player = created
            show(created)
            // wasRestored is always false here; the library passes true after restoring saved
            // state.
            listener.onInitializationSuccess(this, created, false)
        }
    }

    private fun show(p: StandInPlayer) {
        label.text = if (p.videoId == null) "Video player" else "Video " + p.videoId + " (" + p.state + ")"
    }

    override fun onDetachedFromWindow() {
        player?.release()
        super.onDetachedFromWindow()
    }
}
