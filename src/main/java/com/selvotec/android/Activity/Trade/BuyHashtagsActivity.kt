/*
 * Sets up the buy-hashtags screen as a tabbed pager. onCreate inflates the layout and toolbar,
 * then reads decorRoot, whose getter links the tab strip to the pager. The getter then builds one
 * search page and three metric pages (post, interaction, earning) and passes them to
 * showOverlayNow. That method puts the four pages into a FragmentTabAdapter in tab order, attaches
 * it to the pager and keeps tab selection in step with page swipes.
 */
package com.selvotec.android.Activity.Trade

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.adapters.FragmentTabAdapter
import com.selvotec.android.Fragment.Trade.HashtagSearchFragment
import com.selvotec.android.Fragment.Trade.SearchHashtagFragment
import com.selvotec.android.utils.createTabSelectedListener

class BuyHashtagsActivity : BaseActivity() {

    private lateinit var searchFragment: SearchHashtagFragment
    private lateinit var postFragment: HashtagSearchFragment
    private lateinit var interactionFragment: HashtagSearchFragment
    private lateinit var earningFragment: HashtagSearchFragment

    private lateinit var adapter: FragmentTabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buy_hashtags)
        setupToolbar()
        title = "Buy Hashtags"
        // Reading this property is what runs the whole tab and pager setup; its value is Unit and
        // is discarded.
        decorRoot
    }

    /**
     * A getter runs on every read, so each extra read would build new fragments and a new adapter
     * and add more listeners; it is read only once, from onCreate.
     */
    private val decorRoot: Unit
        private get() {
            val tabBuySellHashTag: TabLayout? = this.findViewById(R.id.tabsBuyHashTag)
            val viewpagerTrade: ViewPager? = this.findViewById(R.id.viewpagerTrade)
            tabBuySellHashTag!!.setupWithViewPager(viewpagerTrade)
            val tabsBuyHashTag: TabLayout? = this.findViewById(R.id.tabsBuyHashTag)
            val viewpagerTrade2: ViewPager? = this.findViewById(R.id.viewpagerTrade)
            tabsBuyHashTag!!.addOnTabSelectedListener(createTabSelectedListener(viewpagerTrade2!!))

            searchFragment = SearchHashtagFragment()
            postFragment =
                HashtagSearchFragment.newInstance(SearchHashtagFragment.TradeMetric.post)
            interactionFragment =
                HashtagSearchFragment.newInstance(SearchHashtagFragment.TradeMetric.interaction)
            earningFragment =
                HashtagSearchFragment.newInstance(SearchHashtagFragment.TradeMetric.earning)

            // This must run after the four assignments above, because showOverlayNow reads the
            // lateinit fragment fields and throws if any of them is still unset.
            showOverlayNow()
        }

    private fun showOverlayNow() {
        adapter = FragmentTabAdapter(supportFragmentManager)
        adapter.addFragment(searchFragment, "Search")
        adapter.addFragment(postFragment, "Post")
        adapter.addFragment(interactionFragment, "Interactions")
        adapter.addFragment(earningFragment, "Earnings")

        val viewpagerTrade: ViewPager = findViewById(R.id.viewpagerTrade)
        viewpagerTrade.adapter = adapter
        // With four pages this keeps all three non-visible pages alive, so switching tabs does not
        // recreate their fragments.
        viewpagerTrade.offscreenPageLimit = adapter.count
        viewpagerTrade.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                findViewById(R.id.tabsBuyHashTag)
            )
        )
        createTabSelectedListener(viewpagerTrade)
    }
}
