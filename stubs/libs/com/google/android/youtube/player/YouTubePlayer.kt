// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

interface YouTubePlayer {

    fun setPlayerStyle(style: PlayerStyle)

    /** Loads the video's thumbnail and waits for play. */
    fun cueVideo(videoId: String?)

    /** Loads the video and starts playing it. */
    fun loadVideo(videoId: String?)

    fun setPlayerStateChangeListener(listener: PlayerStateChangeListener?)

    interface Provider {
        fun initialize(developerKey: String, listener: OnInitializedListener)
    }

    interface OnInitializedListener {
        fun onInitializationSuccess(provider: Provider?, player: YouTubePlayer, wasRestored: Boolean)
        fun onInitializationFailure(provider: Provider?, result: YouTubeInitializationResult?)
    }

    interface PlayerStateChangeListener {
        fun onLoading()
        fun onLoaded(videoId: String?)
        fun onAdStarted()
        fun onVideoStarted()
        fun onVideoEnded()
        fun onError(reason: ErrorReason?)
    }

    enum class PlayerStyle { DEFAULT, MINIMAL, CHROMELESS }

    enum class ErrorReason { EMBEDDING_DISABLED, BLOCKED_FOR_APP, NOT_PLAYABLE, NETWORK_ERROR, UNAUTHORIZED_OVERLAY, PLAYER_VIEW_TOO_SMALL, PLAYER_VIEW_NOT_VISIBLE, EMPTY_PLAYLIST, AUTOPLAY_DISABLED, USER_DECLINED_RESTRICTED_CONTENT, USER_DECLINED_HIGH_BANDWIDTH, UNEXPECTED_SERVICE_DISCONNECTION, INTERNAL_ERROR, UNKNOWN }
}
