// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

import android.graphics.Color
import android.graphics.drawable.ColorDrawable

/** Puts a video's thumbnail into its YouTubeThumbnailView. */
class YouTubeThumbnailLoader internal constructor(private val view: YouTubeThumbnailView) {

    var videoId: String? = null
        private set

    /** No network here: the thumbnail is a solid frame, named after the video for readers. */
    fun setVideo(videoId: String?) {
        this.videoId = videoId
        view.setImageDrawable(ColorDrawable(Color.BLACK))
        view.contentDescription = videoId
    }
}
