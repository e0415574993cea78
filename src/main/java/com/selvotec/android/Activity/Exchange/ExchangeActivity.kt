/*
 * Shows the exchange screen as a tabbed pager of five pages and then fills the buyers and sellers
 * pages with landing data fetched from the exchange service. onCreate first builds the fragments,
 * tabs and pager in showOverlayNow and setupPager, and only then starts the request in
 * getDecorRoot. When the response arrives, updateFragments hands the same data to both fragments.
 * Each view is looked up through findViewCached, so repeated lookups of the pager and tab layout
 * reuse the first result.
 */
package com.selvotec.android.Activity.Exchange

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Fragment.exchange.BuyersFragment
import com.selvotec.android.Fragment.exchange.ExchangeOrdersFragment
import com.selvotec.android.Fragment.exchange.ExchangeTradesFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.ExchangeLandingModel
import com.selvotec.android.R
import com.selvotec.android.ViewIds
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.commons.adapters.FragmentTabAdapter
import com.selvotec.android.utils.createTabSelectedListener
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ExchangeActivity : BaseActivity() {

    /**
     * Set once in setupPager and then used as the ViewPager's adapter.
     */
    private var pagerAdapter: FragmentTabAdapter? = null

    /**
     * Created in showOverlayNow before the request starts; updateFragments does nothing while this
     * or sellersFragment is null.
     */
    private var buyersFragment: BuyersFragment? = null
    private var sellersFragment: ExchangeOrdersFragment? = null
    /**
     * Created on the first findViewCached call, not at construction.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange)
        // Must run before getDecorRoot so that both fragments exist by the time the landing
        // response is delivered.
        showOverlayNow()
        getDecorRoot()
    }

    fun getDecorRoot() {
        // The request runs on the io scheduler and is observed on the main thread. The progress
        // indicator is shown on subscribe and hidden on either success or error, so it does not
        // stay visible after a failure.
        subscribeWithResponse(
            ApiUtils.getExchangeService().getExchangeLanding()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnSuccess { hideProgress() }
                .doOnError { hideProgress() },
            { response -> updateFragments(response) }
        )
    }

    private fun updateFragments(response: BaseResponse<ExchangeLandingModel>) {
        // The data is forwarded only when errCode is 200 and both fragments exist; otherwise the
        // response is dropped without any update.
        if (response.errCode == 200 && buyersFragment != null) {
            if (sellersFragment != null) {
                sellersFragment?.updateLandingInfo(response.data)
                buyersFragment?.updateLandingInfo(response.data)
            }
        }
    }

    private fun showOverlayNow() {
        setupToolbar()
        setTitle(getString(R.string.tItd))

        buyersFragment = BuyersFragment.Factory.create()
        sellersFragment = ExchangeOrdersFragment.create()

        // The tab layout is linked to the pager here, before setupPager gives the pager its
        // adapter.
        findViewCached<TabLayout>(ViewIds.Id.tabsExchangeTrade)?.setupWithViewPager(findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange))
        findViewCached<TabLayout>(ViewIds.Id.tabsExchangeTrade)?.addOnTabSelectedListener(createTabSelectedListener(findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange)!!))
        setupPager()
    }

    private fun setupPager() {
        // Add Fragments to Tabs
        pagerAdapter = FragmentTabAdapter(supportFragmentManager)
        // The order of addFragment calls fixes the tab indices: 0 Buyers, 1 Sellers, 2 Trades, 3
        // Orders, 4 History.
        pagerAdapter?.addFragment(buyersFragment!!, "Buyers")
        pagerAdapter?.addFragment(sellersFragment!!, "Sellers")

        // The three ExchangeTradesFragment pages share one class and differ only in their TITLE
        // argument and in which one boolean flag is set.
        pagerAdapter?.addFragment(ExchangeTradesFragment().apply {
            arguments = Bundle().apply {
                putString("TITLE", "Latest Internet Dollar Trades")
                putBoolean("MARKET_TRADE", true)
            }
        }, "Trades")

        pagerAdapter?.addFragment(ExchangeTradesFragment().apply {
            arguments = Bundle().apply {
                putString("TITLE", "Your Active Orders")
                putBoolean("ORDERS", true)
            }
        }, "Orders")

        pagerAdapter?.addFragment(ExchangeTradesFragment().apply {
            arguments = Bundle().apply {
                putString("TITLE", "Your Past Trade History")
                putBoolean("HISTORY", true)
            }
        }, "History")


        findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange)!!.adapter = pagerAdapter
        // TAB_POSITION picks the opening page by the index order above, for example 3 opens
        // Orders; when the extra is absent it defaults to 0, which opens Buyers.
        findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange)!!.currentItem = intent?.getIntExtra("TAB_POSITION", 0)!!
        // ViewPager treats any value below 1 as its default limit of 1, so neighbouring pages are
        // still kept.
        findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange)!!.offscreenPageLimit = 0

        findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange)!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewCached<TabLayout>(ViewIds.Id.tabsExchangeTrade)))
        createTabSelectedListener(findViewCached<ViewPager>(ViewIds.Id.viewpagerExchange)!!)
    }

    // Looks up a view by id once and caches the result.
    fun <T : View> findViewCached(id: Int): T? {
        // getOrPut treats a stored null as absent, so an id that has no view is searched again on
        // every call instead of being cached.
        var cache = viewCache
        if (cache == null) {
            cache = HashMap()
            viewCache = cache
        }
        return cache.getOrPut(id) { findViewById(id) } as T?
    }
}
