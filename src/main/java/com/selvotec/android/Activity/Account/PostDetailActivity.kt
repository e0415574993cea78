/*
 * Shows a single post by hosting PostDetailsFragment. The three companion factories build the
 * launch intent: a post id, a parceled PostDetailsModel, or the model plus a PostType, stored
 * under the extras "post_id", "post_detail" and "type". Users who are not logged in are sent away
 * at once. ACTION_VIEW intents take the post id from the last segment of the data URI. A swipe
 * refresh swaps in a fresh fragment whose progress drives the refresh indicator.
 */
package com.selvotec.android.Activity.Account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Activity.BottomNavigationActivity
import com.selvotec.android.Constants.SessionManager
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.fragment2.PostDetailsFragment
import com.selvotec.android.utils.PostType
import kotlinx.android.synthetic.main.activity_post_details.*
import org.parceler.Parcels

class PostDetailActivity : BaseActivity() {
    /**
     * This stays null when the intent carried no "post_detail" extra.
     */
    private var postDetailsModel: PostDetailsModel? = null
    private lateinit var mParamPostType: PostType
    private lateinit var mPostId: String

    companion object {
        fun newIntentWithPostId(context: Context, postId: String): Intent {
            val intent = Intent(context, PostDetailActivity::class.java)
            // Only the id is set; the model and type extras are left out.
            intent.putExtra("post_id", postId)
            return intent
        }

        fun newIntentWithDetails(context: Context, postDetailsModel: PostDetailsModel?): Intent {
            val intent = Intent(context, PostDetailActivity::class.java)
            intent.putExtra("post_detail", Parcels.wrap(postDetailsModel))
            return intent
        }

        fun newIntentWithDetailsAndType(
            context: Context,
            postDetailsModel: PostDetailsModel?,
            postType: PostType
        ): Intent {
            val intent = Intent(context, PostDetailActivity::class.java)
            intent.putExtra("post_detail", Parcels.wrap(postDetailsModel))
            intent.putExtra("type", postType)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_details)
        setupToolbar()
        // The check runs before any extras are read, and the return skips the lateinit setup for
        // users who are not logged in.
        if (!SessionManager.getOrCreateInstance(this).isLoggedIn()) {
            finish()
            return
        }
        postDetailsModel = Parcels.unwrap<PostDetailsModel>(intent.getParcelableExtra("post_detail"))
        // A missing type falls back to PostType.none, which the title mapping turns into "Post".
        mParamPostType = (intent.getSerializableExtra("type") ?: PostType.none) as PostType
        // A missing post_id becomes an empty string.
        mPostId = intent.getStringExtra("post_id") ?: ""
        title = when (mParamPostType) {
            PostType.mypost -> "Post"
            PostType.traded -> "Trades"
            PostType.sold -> "Sold"
            PostType.purchased -> "Purchased"
            PostType.shared -> "Shared"
            else -> "Post"
        }
        swpPostDetail
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    showPostDetail()
                }
            })
        handleIntent(intent)
    }

    /**
     * For ACTION_VIEW, a URI ending in /123 sets the post id to "123". A view intent with no data
     * or no path segment returns without showing anything.
     */
    private fun handleIntent(intent: Intent) {
        if (intent.action == Intent.ACTION_VIEW) {
            val id = intent.data?.lastPathSegment ?: return
            mPostId = id
            showPostDetail()
        } else {
            showPostDetail()
        }
    }

    /**
     * Each call creates a new fragment and replaces the previous one in framePostDetail, so a
     * refresh reloads the whole detail view. The progress callback is wrapped in runOnUiThread so
     * the indicator is always updated on the main thread.
     */
    private fun showPostDetail() {
        val transaction =
            supportFragmentManager.beginTransaction()
        val fragment = PostDetailsFragment.newInstance(mPostId, postDetailsModel, mParamPostType)
        fragment.setProgressListener { refreshing ->
            runOnUiThread { swpPostDetail?.isRefreshing = refreshing }
        }
        transaction.replace(R.id.framePostDetail, fragment)
            .commit()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only mPostId can change here; postDetailsModel and mParamPostType keep the values read
        // from the first intent.
        handleIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sets the shared static pin-prompt flag back to true when this screen is destroyed.
        BottomNavigationActivity.isPinPromptEnabled = true
    }
}
