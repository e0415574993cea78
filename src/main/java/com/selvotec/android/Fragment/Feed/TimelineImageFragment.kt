/*
 * Shows one feed type as a vertical list of posts that snaps one item at a time, with pages coming
 * from a PostListViewModel built for the FeedType passed to newInstance. Observing the view model
 * waits until the fragment is visible, which is tracked through setUserVisibleHint, unless flag is
 * 1. Once the view model reports that loading is complete, dataLoaded is set and
 * visibilityCallback gets false. The scroll position is saved in onPause and restored when the
 * list is set up again.
 */
package com.selvotec.android.Fragment.Feed

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import com.selvotec.android.Adapter.PostTimeLineAdapter
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.createViewModelFactory
import com.selvotec.android.utils.disableItemAnimator
import kotlinx.android.synthetic.main.timeline_image_fragment.*

class TimelineImageFragment : BaseFragment() {

    // Set when loadCompleted emits true; it stops setUserVisibleHint from subscribing again after
    // data has loaded.
    private var dataLoaded = false
    var visibilityCallback: ((show:Boolean) -> Unit)? = null
    private lateinit var viewModel: PostListViewModel
    private lateinit var videoTimelineAdapter: PostTimeLineAdapter
    private var layoutState: Parcelable? = null
    private var flag: Int? = null
    private var firstLoad = true
    // Keeps the last value given to setUserVisibleHint. It starts false, so a fragment that has
    // not been shown yet does not load.
    private var userVisibleHint:Boolean? = false

    companion object {
        /**
         * The flag is passed on to PostTimeLineAdapter and also decides whether loading starts
         * right away.
         */
        fun newInstance(timelineType: FragmentFeed.FeedType,flag:Int): TimelineImageFragment {
            val fragment = TimelineImageFragment()
            val bundle = Bundle()
            bundle.putSerializable("postType", timelineType)
            bundle.putSerializable("flag", flag)
            fragment.arguments = bundle
            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.timeline_image_fragment, container, false)

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val timelineType:FragmentFeed.FeedType = arguments?.getSerializable("postType") as FragmentFeed.FeedType
        flag = arguments?.getInt("flag")
        val factory = createViewModelFactory(PostListViewModel(timelineType))
        viewModel = ViewModelProviders.of(this, factory).get(PostListViewModel::class.java)
        setupRecyclerView()
        // Example: with flag 1, observing starts even while the fragment is hidden; with flag 0,
        // it starts only if the fragment is already visible and nothing has loaded yet.
        if ((!dataLoaded && userVisibleHint!!)||flag == 1) {
            observeViewModel()
        }

        if (firstLoad) {
            // Posting to the main looper runs the autoplay change after the current setup has
            // finished, not during onActivityCreated.
            Handler(Looper.getMainLooper()).post {
                rvNewsFeed.setAutoPlay(false)
            }
            firstLoad = false
        }

    }


    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        userVisibleHint = isVisibleToUser
        // The view != null check is needed because observeViewModel uses rvNewsFeed and the
        // adapter, and both exist only after onActivityCreated has set up the list.
        if (isVisibleToUser && !dataLoaded && view != null) {
            observeViewModel()
        }
    }

    private fun observeViewModel() {
        viewModel.pagedList.observe(this, Observer { pagedList ->
            videoTimelineAdapter.submitList(pagedList)
        })

        disableItemAnimator(rvNewsFeed)
        viewModel.loadCompleted?.observe(this, Observer {
            if (it!!) {
                dataLoaded = true
                visibilityCallback?.invoke(false)
            }
        })
    }


    override fun onPause() {
        super.onPause()
        // This state is used by setupRecyclerView the next time the list is built.
        layoutState = rvNewsFeed.layoutManager?.onSaveInstanceState()
    }


    private fun setupRecyclerView() {
        val layoutManager = LinearLayoutManager(activity)
        rvNewsFeed.layoutManager = layoutManager
        videoTimelineAdapter =
            PostTimeLineAdapter(
                rvNewsFeed,
                getBaseActivity(),flag
            )

        disableItemAnimator(rvNewsFeed)
        rvNewsFeed.adapter = videoTimelineAdapter
        layoutState?.let {
            rvNewsFeed.layoutManager?.onRestoreInstanceState(it)
        }

        PagerSnapHelper().attachToRecyclerView(rvNewsFeed)
    }


    override fun onDestroyView() {
        // This runs before super, while rvNewsFeed can still be reached; the safe call covers the
        // case where it is already null.
        rvNewsFeed?.release()
        super.onDestroyView()
    }
}
