/*
 * Plays one video in an embedded player. newInstance stores the URL, onActivityCreated reads it
 * back, and initPlayer extracts the id and starts the child player fragment with the API key. On
 * success the player is kept, the video is cued, and a listener calls fetchVideoInfo when playback
 * ends. A recoverable failure shows a dialog with request code 112, whose result makes
 * onActivityResult call initPlayer again.
 */
package com.selvotec.android.Fragment.Feed

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerSupportFragment
import com.google.android.youtube.player.YouTubePlayerView
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class VideoPlayerFragment:  BaseFragment(), YouTubePlayer.OnInitializedListener {

    private var rootView: View?=null
    /**
     * Set by initPlayer from videoUrl; if the URL has neither a v parameter nor a path segment, it
     * stays "".
     */
    private var videoId = ""
    private var videoUrl = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        setHasOptionsMenu(true)

        rootView =  inflater.inflate(R.layout.fragment_watch_video, container, false)
        return rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The key matches the one newInstance writes; a missing argument or a null URL gives "".
        videoUrl = arguments?.getString("videoUrl")?:""
        initPlayer()
    }

    private fun initPlayer() {

        val uri = Uri.parse(videoUrl)
        // the id is the "v" query parameter (youtube.com/watch?v=ID), else the last path segment
        // (youtu.be/ID)
        videoId = uri.getQueryParameter("v") ?: uri.lastPathSegment ?: ""
        // The player fragment is looked up among the child fragments, so it must already be in the
        // inflated layout; if it is absent, initialize is not called and no callback follows.
        val frag = childFragmentManager.findFragmentById(R.id.ivVideoThumb) as YouTubePlayerSupportFragment?
        frag?.initialize(getString(R.string.youtube_api_key), this)
    }

    /**
     * Assigned only in onInitializationSuccess, so setupPlayerListener must not run before that
     * callback.
     */
    private lateinit var youTubePlayer: YouTubePlayer

    /**
     * Casts the view in the layout slot R.id.ivVideoThumb to the standalone player view type, and
     * reads it from rootView rather than from the child fragment.
     */
    fun getPlayerView(): YouTubePlayer.Provider {
        return rootView?.findViewById<View>(R.id.ivVideoThumb) as YouTubePlayerView
    }


    override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
        this.youTubePlayer=youTubePlayer
        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
        // Cueing loads the video without starting playback; the user starts it.
        youTubePlayer.cueVideo(videoId)
        setupPlayerListener()


    }


    override fun onInitializationFailure(p0: YouTubePlayer.Provider?, errorResult: YouTubeInitializationResult?) {
        if (errorResult != null && errorResult.isUserRecoverableError) {
            // Request code 112 ties the dialog's result to the check in onActivityResult.
            errorResult.getErrorDialog(getBaseActivity(), 112).show()
        } else {
            // A null errorResult also reaches this branch and is shown as "null" in the message.
            val errorMessage = String.format("There was an error initializing the YouTubePlayer (%1\$s)", errorResult.toString())
            Toast.makeText(getBaseActivity(), errorMessage, Toast.LENGTH_LONG).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result code for request 112 triggers a retry, including a cancelled dialog.
        if (requestCode == 112) {
            // Retries through the player fragment in R.id.ivVideoThumb.
            initPlayer()
        }
    }

    private fun setupPlayerListener(){
        youTubePlayer.setPlayerStateChangeListener(object : YouTubePlayer.PlayerStateChangeListener {
            override fun onLoading() {

            }

            override fun onLoaded(p0: String?) {


            }

            override fun onAdStarted() {

            }

            override fun onVideoStarted() {

            }

            override fun onVideoEnded() {
                // Ending a video sends one request; no other player state change does anything.
                fetchVideoInfo()
            }
            override fun onError(error: YouTubePlayer.ErrorReason?) {

            }
        })
    }

    private fun fetchVideoInfo() {

        // The request is subscribed on the io scheduler, and its results are delivered on the main
        // thread.
        ApiUtils.getAPIService().videoAction()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribeWithResponse(
                    onNext = {
                    }
                )

    }

    override fun onDestroyView() {
        super.onDestroyView()

    }


    companion object Factory {

        fun newInstance(url:String?): VideoPlayerFragment {
            val fragment = VideoPlayerFragment()
            val args = Bundle()
            // The String is stored with putSerializable but read back with getString under the
            // same key.
            args.putSerializable("videoUrl", url)
            fragment.arguments = args
            return fragment
        }
    }
}
