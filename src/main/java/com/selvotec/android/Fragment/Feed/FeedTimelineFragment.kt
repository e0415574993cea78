/*
 * Shows a paged list of posts for one feed type and starts loading only once the page is visible
 * to the user or has already loaded. The factory stores the feed type in the arguments, and
 * onActivityCreated builds a PostListViewModel from it and sets up the RecyclerView and adapter.
 * observeData then feeds each paged list to the adapter and watches loadCompleted, which sets
 * loaded. loaded gates invalidateData and later observation, while layoutState carries the scroll
 * position from onPause to the next setupRecyclerView.
 */
package com.selvotec.android.Fragment.Feed

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.selvotec.android.Adapter.FeedTimeLineAdapter
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.createViewModelFactory
import com.selvotec.android.utils.disableItemAnimator
import kotlinx.android.synthetic.main.timeline_image_fragment.*

class FeedTimelineFragment: BaseFragment() {
    companion object FACTORY {
        fun create(timelineType: FragmentFeed.FeedType) = newInstance(timelineType)

        fun newInstance(timelineType: FragmentFeed.FeedType) = FeedTimelineFragment().apply {
            arguments = Bundle().apply {
                // The "postType" key must match the key read back in onActivityCreated.
                putSerializable("postType", timelineType)
            }
        }
    }

    // Called with false once the view model reports a successful page load.
    var loadListener: ((Boolean) -> Unit)? = null
    // Becomes true only after loadCompleted emits true and is never reset here, so a recreated
    // view observes straight from onActivityCreated.
    private var loaded = false
    private var layoutState: Parcelable? = null
    // Starts false and is only assigned non-null Booleans, so the !! in onActivityCreated does not
    // throw.
    private var userVisible: Boolean? = false
    // Replaced by a new adapter on every setupRecyclerView call.
    var adapter: FeedTimeLineAdapter? = null
        private set

    private lateinit var viewModel: PostListViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.timeline_image_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The PostListViewModel argument is built on every call, but the provider returns the
        // instance already stored for this fragment if there is one.
        viewModel = ViewModelProviders.of(
                this,
                createViewModelFactory(
                        PostListViewModel(arguments?.getSerializable("postType") as FragmentFeed.FeedType)
                )
        )[PostListViewModel::class.java]

        setupRecyclerView()

        // A page that has loaded before, or is visible now, observes at once; otherwise
        // setUserVisibleHint triggers it later.
        if (loaded || userVisible!!) {
            observeData()
        }
    }

    fun invalidateData() {
        if (!loaded) return
        // If pagingData holds no value, nothing happens; otherwise the data source is invalidated
        // so the paged list reloads.
        viewModel.dataSourceFactory.pagingData.value?.invalidate()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // The hint can arrive before the view exists; in that case onActivityCreated does the
        // observing.
        if (isVisibleToUser && !loaded && view != null) {
            observeData()
        }
    }

    private fun observeData() {
        // Observers are bound to the fragment's view lifecycle; any pair from an earlier call on
        // the same view is removed before a new pair is added.
        viewModel.pagedList.removeObservers(viewLifecycleOwner)
        viewModel.loadCompleted?.removeObservers(viewLifecycleOwner)
        viewModel.pagedList.observe(viewLifecycleOwner, Observer {
            adapter?.submitList(it)
        })
        rvNewsFeed.disableItemAnimator()
        // Reattaches the adapter that setupRecyclerView created for this view.
        rvNewsFeed.adapter = adapter
        viewModel.loadCompleted?.observe(viewLifecycleOwner, Observer {
            // The view model only ever posts true, so the !! sees a value.
            if (it!!) {
                loaded = true
                loadListener?.invoke(false)
            }
        })
    }

    fun scrollToTop() {
        val layoutManager = rvNewsFeed?.layoutManager as? LinearLayoutManager
        // For example, if item 0 is partly scrolled off, the first completely visible position is
        // 1, so the list jumps back to 0.
        if (layoutManager == null || layoutManager.findFirstCompletelyVisibleItemPosition() != 0) {
            rvNewsFeed?.layoutManager?.scrollToPosition(0)
        }
    }

    fun isAtTop(): Boolean {
        val layoutManager = rvNewsFeed.layoutManager
        // An empty list gives -1 here, so it counts as being at the top.
        return (layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() <= 0
    }

    override fun onPause() {
        super.onPause()
        // setupRecyclerView restores this state when the view is next created.
        layoutState = rvNewsFeed.layoutManager?.onSaveInstanceState()
    }

    private fun setupRecyclerView() {
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(activity)
        rvNewsFeed.layoutManager = layoutManager
        // The adapter's callback reloads the data source when it passes true.
        adapter = FeedTimeLineAdapter(rvNewsFeed, hostActivity, PostType.none, { value ->
            if (value) {
                viewModel.dataSourceFactory.pagingData.value?.invalidate()
            }
        })
        rvNewsFeed.disableItemAnimator()
        rvNewsFeed.adapter = adapter
        layoutState?.let { state ->
            rvNewsFeed.layoutManager?.onRestoreInstanceState(state)
        }
    }
}
