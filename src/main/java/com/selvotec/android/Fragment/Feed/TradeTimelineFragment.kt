/*
 * Shows trade posts for a feed type, optionally narrowed by a search scope and a target user, in a
 * paged list. onActivityCreated builds a TimelineViewModel from the arguments, forwards its
 * loadCallback to loadListener and sets up the RecyclerView. observeData attaches one observer and
 * sets loaded at once, and onDestroyView clears loaded so that a recreated view can observe again.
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
import com.selvotec.android.Adapter.PostTradesAdapter
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.SearchScope
import com.selvotec.android.utils.createViewModelFactory
import com.selvotec.android.utils.disableItemAnimator
import kotlinx.android.synthetic.main.timeline_image_fragment.*

class TradeTimelineFragment: BaseFragment() {
    companion object FACTORY {
        /**
         * tradeType defaults to post and targetUserId to null; a null id is stored and read back
         * as null.
         */
        fun newInstance(
                timelineType: FragmentFeed.FeedType,
                tradeType: SearchScope = SearchScope.post,
                targetUserId: String? = null) = TradeTimelineFragment().apply {
            arguments = Bundle().apply {
                putSerializable("postType", timelineType)
                putSerializable("tradeType", tradeType)
                putString("target_user_id", targetUserId)
            }
        }
    }

    // Called with false whenever the view model invokes loadCallback.
    var loadListener: ((Boolean) -> Unit)? = null
    private var loaded = false
    private var layoutState: Parcelable? = null
    private var userVisible: Boolean? = false
    var adapter: PostTradesAdapter? = null
        private set

    private lateinit var viewModel: TimelineViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.timeline_image_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(
                this,
                createViewModelFactory(
                        TimelineViewModel(
                                arguments?.getSerializable("postType") as FragmentFeed.FeedType,
                                arguments?.getSerializable("tradeType") as SearchScope,
                                arguments?.getString("target_user_id"))
                )
        )[TimelineViewModel::class.java]

        // Reassigned on each onActivityCreated, so the callback always reaches this fragment's
        // current listener.
        viewModel.loadCallback = { loadListener?.invoke(false) }

        setupRecyclerView()

        // This needs both conditions: not loaded yet and visible now.
        if (!loaded && userVisible!!) {
            observeData()
        }
    }

    fun invalidateData() {
        // Unlike the feed fragment this invalidates even before the first load.
        viewModel.dataSourceFactory.pagingData.value?.invalidate()
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisible = isVisibleToUser
        // loaded is set by the first observeData, so later visible hints attach no more
        // observers.
        if (isVisibleToUser && !loaded && view != null) {
            observeData()
        }
    }

    private fun observeData() {
        viewModel.pagedList.observe(viewLifecycleOwner, Observer {
            adapter?.submitList(it)
        })
        // Unlike the feed fragment, loaded is set as soon as the observer is attached, not when
        // data arrives.
        loaded = true
        rvNewsFeed.disableItemAnimator()
        rvNewsFeed.adapter = adapter
    }

    private fun setupRecyclerView() {
        // Same list setup as the feed fragment, but without a reload callback on the adapter.
        val layoutManager = androidx.recyclerview.widget.LinearLayoutManager(hostActivity)
        rvNewsFeed.layoutManager = layoutManager
        adapter = PostTradesAdapter(rvNewsFeed, hostActivity)
        rvNewsFeed.disableItemAnimator()
        rvNewsFeed.adapter = adapter
        layoutState?.let { state ->
            rvNewsFeed.layoutManager?.onRestoreInstanceState(state)
        }
    }

    override fun onPause() {
        super.onPause()
        // setupRecyclerView restores this state when the view is next created.
        layoutState = rvNewsFeed.layoutManager?.onSaveInstanceState()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The old observer goes away with the old view lifecycle, so resetting loaded lets the
        // next view attach its own observer.
        loaded = false
    }
}
