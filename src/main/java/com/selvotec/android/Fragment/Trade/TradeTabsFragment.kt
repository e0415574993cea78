/*
 * Shows a three-page trade screen (bids received, bids sent, history) in a ViewPager tied to a
 * TabLayout, and feeds those pages a count summary fetched from the trade service. When the view
 * is created, it gets the activity-scoped TradesViewModel, picks the trade kind from a preference
 * and the intent flags, builds or reuses the child pages for that kind, then fetches the summary
 * and sets up the pager. The kind must be chosen before initFragments and fetchSummary, since both
 * read it. Whenever checkBalanceViewmodel posts true, the summary is fetched again.
 */
package com.selvotec.android.Fragment.Trade

import com.selvotec.android.ViewIds.Id
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Model.TradesViewModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.commons.adapters.FragmentTabAdapter
import com.selvotec.android.utils.createTabSelectedListener
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class TradeTabsFragment : BaseFragment() {


    private var pagerAdapter: FragmentTabAdapter? = null
    private var bidReceivedFragment : BidReceivedFragment? = null
    private var bidSentFragment: Fragment_BidSent? = null
    private var historyFragment: TradeHistoryFragment? = null
    private var tradesViewModel: TradesViewModel?=null
    /**
     * Stays Post unless the isHashTag preference is true and the intent flags equal 2; any flags
     * value other than 1 or 2 also keeps Post and leaves the title label as it is.
     */
    private var tradeTabSwitch: TradesViewModel.TradeTabSwitch = TradesViewModel.TradeTabSwitch.Post

    fun getBidReceivedFragment(): BidReceivedFragment? {
        return bidReceivedFragment
    }

    fun getBidSentFragment(): Fragment_BidSent? {
        return bidSentFragment
    }

    fun getHistoryFragment(): TradeHistoryFragment? {
        return historyFragment
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Runs only when the fragment is shown again after being hidden, and only on API 21 or
            // higher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                (baseActivity).setStatusBarLight(false)
        }


    }
    override fun  onCreateView(inflater: LayoutInflater, container: ViewGroup?, bundle:Bundle?): View?{
        return inflater.inflate(R.layout.fragment_tabs_trade, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view model lives as long as the activity, and onViewCreated adds a new observer each
        // time a view is made, so the observers tied to this view's lifecycle are removed here.
        tradesViewModel?.checkBalanceViewmodel?.removeObservers(viewLifecycleOwner)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        view.findViewById<TabLayout>(Id.tabsTrade).setupWithViewPager(view.findViewById<ViewPager>(Id.viewpagerTrade))
        view.findViewById<TabLayout>(Id.tabsTrade).addOnTabSelectedListener(view.findViewById<ViewPager>(Id.viewpagerTrade).createTabSelectedListener())
        tradesViewModel = ViewModelProviders.of(baseActivity).get(TradesViewModel::class.java)

        // Intent flags pick the trade kind: 1 for images, 2 for hashtags
        if(AppPreferences.getBoolean2(baseActivity, "isHashTag")){
            if(baseActivity?.intent!=null && baseActivity?.intent!!.flags==1){
                tradeTabSwitch = TradesViewModel.TradeTabSwitch.Post
                view.findViewById<TextView>(Id.lblTrade).text="Trade Images"
            }else if(baseActivity?.intent!=null && baseActivity?.intent!!.flags==2){
                tradeTabSwitch = TradesViewModel.TradeTabSwitch.Hashtag
                view.findViewById<TextView>(Id.lblTrade).text="Trade Hashtags"
            }
        }
        initFragments()
        fetchSummary()
        setupPager(view.findViewById<ViewPager>(Id.viewpagerTrade) as ViewPager)
        // A new fetch happens only when the value is true; a posted null makes the !! throw.
        tradesViewModel?.checkBalanceViewmodel?.observe(viewLifecycleOwner, Observer {
            if(it!!)
            fetchSummary()
        })

    }

    private fun initFragments() {
        // Reuses pages already held by childFragmentManager, such as after recreation, so the
        // pager gets no duplicates; a reused page keeps the kind it was created with, and only
        // missing pages get the current tradeTabSwitch.
        bidReceivedFragment = childFragmentManager.fragments.filterIsInstance<BidReceivedFragment>().firstOrNull() ?: BidReceivedFragment.newInstance(tradeTabSwitch)
        bidSentFragment = childFragmentManager.fragments.filterIsInstance<Fragment_BidSent>().firstOrNull() ?: Fragment_BidSent.newInstance(tradeTabSwitch)
        historyFragment = childFragmentManager.fragments.filterIsInstance<TradeHistoryFragment>().firstOrNull() ?: TradeHistoryFragment.newInstance(tradeTabSwitch)
    }

    override fun  onActivityCreated(bundle: Bundle?){
        super.onActivityCreated(bundle)

        // The back icon finishes the whole host activity.
        view!!.findViewById<ImageView>(Id.ivBack).setOnClickListener(object : View.OnClickListener {
            public override fun onClick(view: View) {
                baseActivity?.finish()
            }
        })




    }

    private fun fetchSummary() {
        // The kind is sent as its lowercased enum name, so Hashtag becomes "hashtag". The progress
        // indicator appears on subscribe and is hidden on the first item or on an error.
        addDisposable(ApiUtils.getTradeService().getTradeCount(tradeTabSwitch.name.toLowerCase())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe{showProgress()}
                .doOnError { hideProgress() }
                .doOnNext { hideProgress() }
                .subscribeWithResponse(
                        {

                            // The data is passed on only when errCode is 200; any other code
                            // changes nothing. Pages that are still null are skipped.
                            if (it.errCode == 200) {
                                getBidReceivedFragment()?.updateSummary(it.data)
                                getBidSentFragment()?.updateSummary(it.data)
                                getHistoryFragment()?.setSummary(it.data)
                            }
                        }
                        ))
    }

    private fun setupPager(pager:ViewPager) {
        pagerAdapter= FragmentTabAdapter(childFragmentManager)
        // The !! calls rely on initFragments having run first. The call order sets the tab order:
        // 0 is Bid Received, 1 is Bid Sent, 2 is History.
        pagerAdapter?.addFragment(bidReceivedFragment!!, "Bid Received")
        pagerAdapter?.addFragment(bidSentFragment!!, "Bid Sent")
        pagerAdapter?.addFragment(historyFragment!!, "History")
        pager.adapter=pagerAdapter
        // With the limit equal to the page count (3), no page is torn down when the user swipes
        // away from it.
        pager.offscreenPageLimit = pagerAdapter?.count!!
        pager.addOnPageChangeListener(
                TabLayout.TabLayoutOnPageChangeListener(view!!.findViewById<TabLayout>(Id.tabsTrade))
        )
        // The TAB_POSITION extra picks the starting page, and it defaults to 0 (Bid Received); for
        // example, 2 opens History.
        pager.currentItem = baseActivity?.intent!!.getIntExtra("TAB_POSITION", 0)
    }
}
