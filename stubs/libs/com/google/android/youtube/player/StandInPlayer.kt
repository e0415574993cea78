// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

import android.os.Handler
import android.os.Looper

/**
 * The player handed to OnInitializedListener. A loaded video "plays" for [PLAY_MILLIS] on the
 * main looper and then ends; a cued one waits until [play] (a tap on the player view).
 */
internal class StandInPlayer(private val onChange: (StandInPlayer) -> Unit) : YouTubePlayer {

    private val handler = Handler(Looper.getMainLooper())
    private var listener: YouTubePlayer.PlayerStateChangeListener? = null
    var style = YouTubePlayer.PlayerStyle.DEFAULT
        private set
    var videoId: String? = null
        private set
    var state = "idle"
        private set
    private val ended = Runnable {
        state = "ended"
        onChange(this)
        listener?.onVideoEnded()
    }

    override fun setPlayerStyle(style: YouTubePlayer.PlayerStyle) {
        this.style = style
        onChange(this)
    }

    override fun cueVideo(videoId: String?) {
        load(videoId)
    }

    override fun loadVideo(videoId: String?) {
        if (load(videoId)) play()
    }

    override fun setPlayerStateChangeListener(listener: YouTubePlayer.PlayerStateChangeListener?) {
        this.listener = listener
    }

    private fun load(videoId: String?): Boolean {
        handler.removeCallbacks(ended)
        this.videoId = videoId
        listener?.onLoading()
        if (videoId.isNullOrEmpty()) {
            state = "error"
            onChange(this)
            listener?.onError(YouTubePlayer.ErrorReason.NOT_PLAYABLE)
            return false
        }
        state = "cued"
        onChange(this)
        listener?.onLoaded(videoId)
        return true
    }

    fun play() {
        if (state != "cued" && state != "ended") return
        state = "playing"
        onChange(this)
        listener?.onVideoStarted()
        // This stub ends every video after a fixed PLAY_MILLIS, unlike the real player, which
        // plays the video to its actual end.
        handler.postDelayed(ended, PLAY_MILLIS)
    }

    fun release() {
        handler.removeCallbacks(ended)
        listener = null
    }

    companion object {
        const val PLAY_MILLIS = 5_000L
    }
}
