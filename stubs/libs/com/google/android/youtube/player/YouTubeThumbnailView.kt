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
import android.widget.ImageView

/** An image view that shows a video's thumbnail; here a plain dark frame per video. */
class YouTubeThumbnailView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    ImageView(context, attrs, defStyle) {

    interface OnInitializedListener {
        fun onInitializationSuccess(view: YouTubeThumbnailView?, loader: YouTubeThumbnailLoader?)
        fun onInitializationFailure(view: YouTubeThumbnailView?, result: YouTubeInitializationResult?)
    }

    init {
        setBackgroundColor(Color.DKGRAY)
    }

    fun initialize(developerKey: String, listener: OnInitializedListener) {
        Handler(Looper.getMainLooper()).post {
            if (developerKey.isBlank())
                listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID)
            else
                listener.onInitializationSuccess(this, YouTubeThumbnailLoader(this))
        }
    }
}
