/*
 * Plays a YouTube video named in a JSON intent extra, then reports to the server and closes.
 * onCreate parses extra_item into a Banner1 and uses its body_1_content as the video URL before
 * initializing the player with the app's API key. When initialization succeeds, the player loads
 * the video id taken from that URL and listens for the end of playback. When the video ends,
 * fetchInfoAndFinish calls videoAction and finishes the activity once it responds. An
 * initialization failure or a playback error triggers no action.
 */
package com.selvotec.android.Activity.NewsFeed

import android.net.Uri
import android.os.Bundle
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.gson.Gson
import com.selvotec.android.Model.FtueModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_video_preview.*

class VideoPreviewActivity : YouTubeBaseActivity() {

    companion object {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_preview)
        toolbar.title = "How it work"
        toolbar.setNavigationOnClickListener { finish() }
        // The URL is read once here and captured by the listeners below.
        val videoUrl = Gson().fromJson(intent.getStringExtra("extra_item"), FtueModel.Banners.Banner1::class.java).body_1_content
        youTubePlayerView.initialize(getString(R.string.youtube_api_key), object : YouTubePlayer.OnInitializedListener {
            override fun onInitializationFailure(provider: YouTubePlayer.Provider?, result: YouTubeInitializationResult?) {
            }

            override fun onInitializationSuccess(provider: YouTubePlayer.Provider?, youTubePlayer: YouTubePlayer, restored: Boolean) {
                // The chromeless style hides all player controls, so the user cannot seek or skip.
                youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.CHROMELESS)
                val uri = Uri.parse(videoUrl)
                // The video id is the URL's last path segment; for example, a path ending in
                // /abc123 loads abc123.
                youTubePlayer.loadVideo(uri.lastPathSegment)
                youTubePlayer.setPlayerStateChangeListener(object : YouTubePlayer.PlayerStateChangeListener {
                    override fun onLoading() {
                    }

                    override fun onAdStarted() {
                    }

                    override fun onVideoStarted() {
                    }

                    override fun onLoaded(videoId: String?) {
                    }

                    override fun onVideoEnded() {
                        // Only the end of playback starts the server call and closing; errors
                        // leave the screen open.
                        fetchInfoAndFinish()
                    }

                    override fun onError(errorReason: YouTubePlayer.ErrorReason?) {
                    }

                })
            }

        })
    }

   // The request runs on the io scheduler and its result is observed on the main thread, so
   // finish() is called on the UI thread.
   private fun fetchInfoAndFinish(){
      ApiUtils.getApiService().videoAction()
              .observeOn(AndroidSchedulers.mainThread())
              .subscribeOn(Schedulers.io())
              .subscribeWithResponse {
         finish()
      }
   }
}
