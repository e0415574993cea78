/*
 * Shows a user's own posts in three tabs: image posts, text posts and a trade timeline, all
 * filtered by the target_user_id argument. onActivityCreated requires that id, creates the child
 * fragments once per pager, and links the tab strip before setupViewPager installs them in a
 * FragmentTabAdapter. The layout is the same one AccountPortfolioFragment uses, so the two classes
 * share the viewpagerAccount and tabsAccount ids.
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

class AccountPostsFragment : Fragment() {

    companion object Factory {
        /**
         * When set, setupViewPager scrolls to this index; when null the Images tab stays first.
         */
        private var initialPage: Int? = null

        fun newInstance(targetUserId: String): AccountPostsFragment {
            val args = Bundle()
            args.putString("target_user_id", targetUserId)

            val fragment = AccountPostsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private var imagesFragment: ProfilePostFragment? = null
    private var statusFragment: ProfilePostFragment? = null
    private lateinit var timelineTradesFragment: TradeTimelineFragment

    /**
     * Filled from the arguments before any child fragment is created, so each child receives the
     * same id.
     */
    private var targetUserId: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fragment_account_post_parent, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // A missing id throws IllegalArgumentException rather than showing an account with no
        // owner.
        arguments?.getString("target_user_id")?.let { userId ->
            targetUserId = userId

            // Building happens only while the pager has no adapter, so repeated calls on the same
            // view do not add duplicate tabs.
            if (requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).getAdapter() == null) {
                // Both grids use PostType.postgrid and differ only in postTypeOfUser: image here,
                // text for statusFragment.
                imagesFragment =
                    ProfilePostFragment.factory.create(
                        PostType.postgrid,
                        targetUserId,
                        false,
                        postTypeOfUser = PostType.image
                    )
                statusFragment = ProfilePostFragment.factory.create(
                    PostType.postgrid,
                    targetUserId,
                    false,
                    postTypeOfUser = PostType.text
                )
                // The trade timeline is scoped with SearchScope.post for this user.
                timelineTradesFragment = TradeTimelineFragment.FACTORY.newInstance(FragmentFeed.FeedType.trade, SearchScope.post, targetUserId)

                // Linking the tabs first is fine: TabLayout picks up the adapter once
                // setupViewPager sets it.
                requireView().findViewById<TabLayout>(ViewIds.tabsAccount).setupWithViewPager(requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount))
                setupViewPager()
            }
        } ?: throw IllegalArgumentException("Value for key {target_user_id} is missing.")
    }

    /**
     * Depends on imagesFragment, statusFragment and timelineTradesFragment already being assigned;
     * the !! and the lateinit access throw otherwise.
     */
    private fun setupViewPager() {
        val adapter = FragmentTabAdapter(childFragmentManager)
        // The order of these calls fixes the indices: Images 0, Status 1, Trades 2.
        adapter.addFragment(imagesFragment!!, "Images")
        adapter.addFragment(statusFragment!!, "Status")
        adapter.addFragment(timelineTradesFragment, "Trades")
        requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).setAdapter(adapter)
        // A limit of 3 with 3 pages keeps every tab's fragment alive while the user switches
        // between tabs.
        requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).offscreenPageLimit = adapter.getCount()

        // The jump is smooth-scrolled; an index outside 0 to 2 is passed to setCurrentItem
        // unchanged.
        initialPage?.run {
            requireView().findViewById<ViewPager>(ViewIds.viewpagerAccount).setCurrentItem(initialPage!!, true)
        }
    }
}
