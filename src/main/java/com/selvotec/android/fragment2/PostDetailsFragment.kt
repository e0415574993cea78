/*
 * Shows one post as a one-item paged list and reroutes to the owner's profile when the post cannot
 * be shown. It reads its arguments in onActivityCreated, then fetches the post from the server by
 * id. That id is either the id argument or the id of a passed model, so a passed model is never
 * displayed as is. A 200 reply shows the post, unless it is private and unfollowed, which finishes
 * the activity and opens the profile. A 406 opens the profile by handle, and any other code puts
 * the server message in tvEmptyView. Loading state goes out through an optional listener.
 */
package com.selvotec.android.fragment2

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvotec.android.Activity.Account.PublicProfileActivity
import com.selvotec.android.Adapter.FeedTimeLineAdapter
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.FollowStatus
import com.selvotec.android.Model.PostDetailsModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.paging.ListDataSourceFactory
import com.selvotec.android.paging.PageConfig
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_post_details.*
import org.parceler.Parcels

class PostDetailsFragment : BaseFragment() {

    /**
     * Falls back to none when the "type" argument is absent; it is passed to the adapter.
     */
    private var postType: PostType = PostType.none
    /**
     * Assigned in onActivityCreated before any fetch; it ends up empty when neither an id nor a
     * model was given.
     */
    lateinit var postId: String
    private lateinit var timeLineAdapter: FeedTimeLineAdapter
    /**
     * Used only to supply an id for the fetch; the fetched response is what gets shown.
     */
    private var postDetails: PostDetailsModel? = null
    /**
     * Replaced on every showPost call with a source holding just the one post.
     */
    private lateinit var itemDataSourceFactory: ListDataSourceFactory<PostDetailsModel>
    /**
     * While null, show and hide only touch the empty view.
     */
    private var progressListener: ((Boolean) -> Unit)? = null
    /**
     * Must be set before onActivityCreated to see the first show, because the fetch subscribes
     * during that call.
     */
    fun setProgressListener(listener: (isVisible: Boolean) -> Unit) {
        this.progressListener = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_post_details, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // These keys must match the ones written in newInstance.
        postDetails = Parcels.unwrap(arguments?.getParcelable<Parcelable>("post_detail"))
        postType = arguments?.getSerializable("type") as PostType? ?: PostType.none
        postId = arguments?.getString("post_id").orEmpty()
        // With a passed model the post is fetched once, below, under the model's id.
        if (postId.isNotEmpty() && postDetails == null) {
            loadPost()
        }
        // When the callback reports true, the list is emptied and a deletion message replaces it.
        timeLineAdapter = FeedTimeLineAdapter(rvPostDetail, requireActivity() as BaseActivity, postType) { hasChanged ->
            if (hasChanged) {
                timeLineAdapter.submitList(null)
                timeLineAdapter.notifyDataSetChanged()
                showError("Post has been deleted")
            }
        }
        rvPostDetail.adapter = timeLineAdapter
        rvPostDetail.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
        // A passed model overrides the id argument and its post is fetched again.
        postDetails?.let {
            postId = it.postId.toString()
            loadPost()
        }
    }

    private fun showPost(data: PostDetailsModel) {
        // Private posts of accounts the user does not follow open the owner's profile instead
        if (data.ownerId != AppPreferences.getEncryptedString(requireContext(), "user_id") && data.isPrivateAccount == 1 && data.isFollow != FollowStatus.FOLLOW) {
            requireActivity().finish()
            startActivity(PublicProfileActivity.newIntent(requireContext(), data.ownerId))
        } else {
            itemDataSourceFactory = ListDataSourceFactory(listOf(data))
            // Placeholders are off and the first load key is 1; the observer follows the
            // activity's lifecycle, not the fragment's view.
            LivePagedListBuilder(itemDataSourceFactory, PagedList.Config.Builder().setEnablePlaceholders(false).setPageSize(PageConfig.pageSize).build()).setInitialLoadKey(1).build().observe(requireActivity(), Observer {
                timeLineAdapter.submitList(it)
            })
        }


    }

    private fun loadPost() {
        // The progress call in doOnSubscribe runs when the subscription is made, during
        // onActivityCreated. The result comes back through the main-thread scheduler, so the
        // adapter built later already exists when showPost runs.
        ApiUtils.getAccountService().getPostDetails(postId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showProgressBar()
                }
                .doOnError {
                    hideProgressBar()
                }
                .doOnSuccess {
                    hideProgressBar()
                }
                .subscribeWithResponse {
                    when (it.errCode) {
                        200 -> {
                            val post = it.data
                            // A 200 reply without data is treated as an error and shows errMsg.
                            if (post != null) showPost(post) else showError(it.errMsg)
                        }
                        // The server sends the owner's handle when the post itself cannot be shown
                        406 -> {
                            // A missing handle yields an empty string, so the profile opens with
                            // "@" alone.
                            val handle = it.data?.accountHandle.orEmpty()
                            requireActivity().startActivity(PublicProfileActivity.newIntent(requireContext(), "@$handle"))
                            requireActivity().finish()
                        }
                        else -> showError(it.errMsg)
                    }
                }.let {
                    addDisposable(it)
                }
    }

    private fun hideProgressBar() {
        progressListener?.invoke(false)
    }

    private fun showProgressBar() {
        progressListener?.invoke(true)
        // The safe calls skip the update whenever the synthetic lookup of tvEmptyView returns
        // null.
        tvEmptyView?.visibility = View.INVISIBLE
    }

    private fun showError(message: String) {
        tvEmptyView?.visibility = View.VISIBLE
        tvEmptyView?.text = message
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {

        /**
         * A null postId becomes an empty string on read, so newInstance(null, model) fetches by
         * model.postId, and newInstance(null) alone fetches nothing.
         */
        fun newInstance(postId: String?, model: PostDetailsModel? = null, type: PostType = PostType.none) = PostDetailsFragment().apply {
            val bundle = Bundle()
            bundle.putSerializable("type", type)
            bundle.putString("post_id", postId)
            bundle.putParcelable("post_detail", Parcels.wrap(model))
            arguments = bundle
        }

    }


}
