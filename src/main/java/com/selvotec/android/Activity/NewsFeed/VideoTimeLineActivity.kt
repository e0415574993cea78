/*
 * Shows a video feed across the full window. onCreate first makes the window draw under a
 * transparent status bar, then adds a TimelineImageFragment of the video feed type into
 * frameVideoTimeline. The fragment is added only on first creation, because on recreation the
 * FragmentManager restores the fragment that was added before.
 */
package com.selvotec.android.Activity.NewsFeed

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.selvotec.android.Fragment.Feed.FragmentFeed
import com.selvotec.android.Fragment.Feed.TimelineImageFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity

class VideoTimeLineActivity : BaseActivity() {

   private var videoFeedFragment: TimelineImageFragment? = null

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_video_time_line)
      getDecorRoot()
      // Adding again after recreation would stack a second copy on the restored one; in that case
      // videoFeedFragment stays null.
      if (savedInstanceState == null) {
         showOverlayNow()
      }
   }

   private fun showOverlayNow(){
      videoFeedFragment = TimelineImageFragment.newInstance(FragmentFeed.FeedType.video, 1)
      val transaction = supportFragmentManager?.beginTransaction()
      transaction?.add(R.id.frameVideoTimeline, videoFeedFragment!!)
      transaction?.commit()
   }

   // Lets the content draw behind a transparent status bar with dark icons.
   fun getDecorRoot() {
      // Below API 23 the light status-bar flag does not exist, so the window keeps its default
      // appearance.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                 WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
         val decorView = window.decorView
         val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                 View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
         decorView.systemUiVisibility = uiOptions
         window.statusBarColor = Color.TRANSPARENT
      }
   }
}
