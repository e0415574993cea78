/*
 * Shows a user's account in two tabs, a keyword portfolio list and a trade timeline, built in
 * onActivityCreated from the required target_user_id argument. The child fragments are created
 * first and then handed to setupViewPager, which places them in a FragmentTabAdapter on the pager
 * linked to the tab strip.
 */
package com.selvotec.android.Fragment.Account

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Fragment.Feed.FragmentFeed
import com.selvotec.android.Fragment.Feed.TradeTimelineFragment
import com.selvotec.android.R
import com.selvotec.android.commons.adapters.FragmentTabAdapter
import com.selvotec.android.utils.PostType
import com.selvotec.android.utils.SearchScope

class AccountPortfolioFragment : Fragment() {

    companion object Factory {
        /**
         * Read by setupViewPager; while it is null the pager stays on the first tab.
         */
        private var initialPage: Int? = null

        fun newInstance(targetUserId: String): AccountPortfolioFragment {
            val args = Bundle()
            args.putString("target_user_id", targetUserId)

            val fragment = AccountPortfolioFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var portfolioFragment: KeywordAccountFragment? = null
    private lateinit var timelineTradesFragment: TradeTimelineFragment

    /**
     * Holds the id from the arguments and stays empty only until onActivityCreated runs.
     */
    private var targetUserId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fragment_account_post_parent, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing id throws IllegalArgumentException instead of showing an empty account.
        arguments?.getString("target_user_id")?.let { userId ->
            targetUserId = userId
            // The adapter check stops a second call on the same view from rebuilding the tabs and
            // child fragments.
            if (requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).getAdapter() == null) {
                portfolioFragment =
                    KeywordAccountFragment.newInstance(
                        PostType.keyword,
                        targetUserId
                    )

                // The trade timeline here uses SearchScope.hashtag, while AccountPostsFragment
                // uses SearchScope.post.
                timelineTradesFragment =
                    TradeTimelineFragment.FACTORY.newInstance(FragmentFeed.FeedType.trade, SearchScope.hashtag, targetUserId)

                // The tabs are linked before the adapter exists; TabLayout fills in its tabs when
                // the pager's adapter is set later.
                requireView().findViewById<TabLayout>(ViewIds.tabsAccount).setupWithViewPager(requireView().findViewById<ViewPager>(
                    ViewIds.viewpagerAccount
                ))
                setupViewPager()
            }
        } ?: throw IllegalArgumentException("Value for key {target_user_id} is missing.")
    }

    /**
     * Must run after portfolioFragment and timelineTradesFragment are assigned, or the !! and the
     * lateinit access throw.
     */
    private fun setupViewPager() {
        val adapter = FragmentTabAdapter(childFragmentManager)
        // The order of calls sets the indices: Portfolio is page 0 and Trades is page 1.
        adapter.addFragment(portfolioFragment!!, "Portfolio")
        adapter.addFragment(timelineTradesFragment, "Trades")
        requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).setAdapter(adapter)
        // The limit equals the page count (2), so neither tab is destroyed when the user swipes
        // away from it.
        requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).offscreenPageLimit = adapter.getCount()

        initialPage?.run {
            requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).setCurrentItem(initialPage!!, true)
        }
    }
}
