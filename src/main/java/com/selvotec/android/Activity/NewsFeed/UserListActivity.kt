/*
 * Hosts a UserListFragment for one list mode sent in the extras written by createIntent. The mode
 * sets the toolbar title and the back behaviour, and decides whether the Done button can appear. A
 * follow count kept in preferences under "followcount" is read on create. Each FollowUnFollowEvent
 * that EventBus delivers while the screen is resumed adjusts the count and saves it again. In
 * MODE_FIRST_TIME_FOLLOW, showing Done and leaving the screen both depend on that count reaching
 * 5; in every other mode Done stays hidden.
 */
package com.selvotec.android.Activity.NewsFeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.Keep
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Feed.UserListFragment
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import kotlinx.android.synthetic.main.activity__like_share.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class UserListActivity : BaseActivity() {
   private var mode = UserListMode.NONE
   private var followCount: Int = 0

    companion object {
        /**
         * The extra keys here must match those read in onCreate. The mode goes in as a
         * Serializable enum and the post id as a String.
         */
        fun createIntent(context: Context, mode: UserListMode, postId: Int = 0, targetUserId: String = "", level: Int = 0): Intent {
            return Intent(context, UserListActivity::class.java).apply {
                putExtra("extra_mode", mode)
                putExtra("post_id", postId.toString())
                putExtra("target_user_id", targetUserId)
                putExtra("level", level)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity__like_share)
      // Callers must supply extra_mode, as createIntent does; this cast is not null-safe.
      mode = intent.getSerializableExtra("extra_mode") as UserListMode
      // createIntent puts post_id as a String; an intent built without it falls back to an empty
      // string.
      val postId: String = intent.getStringExtra("post_id") ?: ""
      val targetUserId: String = intent.getStringExtra("target_user_id") ?: ""
       // The level is used only for the level title and for the fragment.
       val level = intent.getIntExtra("level", 0)
      followCount =  AppPreferences.getIntWithDefault(this, "followcount", 0)

      // For example, a stored count of 4 hides Done and 5 shows it, though setDoneButtonVisibility
      // only honours this in first-time follow mode.
      if (followCount < 5){
         setDoneButtonVisibility(View.GONE)
      }else
         setDoneButtonVisibility(View.VISIBLE)

      toolbar_likeshare.setNavigationOnClickListener {
         onBackPressed()
      }

      // NONE, MODE_TRENDING_PEOPLE and MODE_SUGGESTED fall to the else branch and get an empty
      // title.
      toolbar_likeshare.title = when (mode) {
         UserListMode.MODE_LIKE -> "Like"
         UserListMode.MODE_SHARE -> "Shared"
         UserListMode.MODE_BLOCCKED -> "Blocked People"
         UserListMode.MODE_FOLLOWERS -> "Followers"
         UserListMode.MODE_FOLLOWING -> "Following"
         UserListMode.MODE_REQUESTED_LIST -> "Follow Requests"
         UserListMode.MODE_MUTED_USERS -> "Muted Users"
         UserListMode.MODE_CHAT_FOLLOWERS -> "Followers"
         UserListMode.MODE_FIRST_TIME_FOLLOW -> "Follow Accounts"
          UserListMode.MODE_LEVEL_USERS -> "Level $level Users"
         else -> ""
      }

      val userListFragment = UserListFragment.FACTORY.newInstance(mode, postId, targetUserId, level = level)
      supportFragmentManager.beginTransaction()
         .replace(R.id.fragmentUserList, userListFragment)
         .commit()
      // Done goes through the same five-follow check as back does in first-time follow mode.
      txtDoneFollow.setOnClickListener { decorRoot() }

   }

   /**
    * In first-time follow mode, back cannot skip the follow requirement. The follow-requests list
    * returns RESULT_OK with flag=true to the screen that started it.
    */
   override fun onBackPressed() {
      when (mode){
         UserListMode.MODE_FIRST_TIME_FOLLOW -> decorRoot()
         UserListMode.MODE_REQUESTED_LIST -> {
            setResult(Activity.RESULT_OK, Intent().putExtra("flag", true))
            finish()
         }
         else -> super.onBackPressed()
      }
   }

   /**
    * Leaves the first-time follow screen once at least 5 accounts are followed.
    */
   private fun decorRoot() {
      if (followCount < 5) {
         showIndefiniteSnackbar("Follow At least 5 People.")
      } else {
         startActivity(Intent(this, BottomNavigationActivity::class.java))
         finish()
      }
   }

   override fun onResume() {
      super.onResume()
      // Registration lasts from onResume to onPause, so only follow events posted while the screen
      // is in the foreground change the count.
      EventBus.getDefault().register(this)
   }

   override fun onPause() {
      super.onPause()
      EventBus.getDefault().unregister(this)
   }

   private fun setDoneButtonVisibility(visibility: Int) {
      when (mode) {
         UserListMode.MODE_FIRST_TIME_FOLLOW -> txtDoneFollow.visibility = visibility
         else -> txtDoneFollow.visibility = View.GONE
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   fun onFollowOrUnFollowActionCallBack(event: FollowUnFollowEvent) {
      // Any other status leaves the count unchanged, but it is still saved below.
      if (event.isFollowed == FollowStatus.FOLLOW) {
         followCount++
      } else if (event.isFollowed == FollowStatus.UN_FOLLOW) {
         followCount--
      }
      // Saving lets the next launch start from this value; for example, a stored 4 plus one follow
      // gives 5, and Done appears.
      AppPreferences.setInt(this, "followcount", followCount)

      if (followCount < 5){
         setDoneButtonVisibility(View.GONE)
      }else
         setDoneButtonVisibility(View.VISIBLE)
   }

   @Keep
   data class FollowUnFollowEvent(val isFollowed: FollowStatus)

   enum class UserListMode {
      NONE,
      MODE_LIKE,
      MODE_SHARE,
      MODE_FIRST_TIME_FOLLOW,
      MODE_BLOCCKED,
      MODE_TRENDING_PEOPLE,
      MODE_FOLLOWERS,
      MODE_SUGGESTED,
      MODE_FOLLOWING,
      MODE_REQUESTED_LIST,
      MODE_CHAT_FOLLOWERS,
      MODE_MUTED_USERS,
      MODE_LEVEL_USERS
   }
}
