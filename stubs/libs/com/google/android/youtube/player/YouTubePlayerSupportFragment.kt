// A small stand-in for the YouTube Android Player API (com.google.android.youtube.player), not the
// library itself: written for this app from its own calls, because no registry serves that API.
// It plays nothing and uses no network: the player records what it was asked to cue or load and
// reports the player states to the listener as a device would.
package com.google.android.youtube.player

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/** A fragment whose view is a YouTubePlayerView. */
open class YouTubePlayerSupportFragment : Fragment(), YouTubePlayer.Provider {

    private var playerView: YouTubePlayerView? = null
    private var pending: Pair<String, YouTubePlayer.OnInitializedListener>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = YouTubePlayerView(inflater.context)
        playerView = view
        pending?.let { view.initialize(it.first, it.second) }
        pending = null
        return view
    }

    override fun onDestroyView() {
        playerView = null
        super.onDestroyView()
    }

    override fun initialize(developerKey: String, listener: YouTubePlayer.OnInitializedListener) {
        val view = playerView
        if (view == null) pending = developerKey to listener else view.initialize(developerKey, listener)
    }

    companion object {
        @JvmStatic
        fun newInstance(): YouTubePlayerSupportFragment = YouTubePlayerSupportFragment()
    }
}
