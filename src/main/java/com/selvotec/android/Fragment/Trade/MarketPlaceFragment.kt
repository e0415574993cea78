/*
 * Loads the marketplace data when the activity is created and on each swipe-to-refresh, showing it
 * in a vertical RecyclerView through a new MarketPlaceAdapter. The refresh spinner follows the
 * request's subscribe, success and error steps. The status bar is set light on creation and
 * whenever the fragment is shown again. Views are found through an id-keyed cache cleared in
 * onDestroyView.
 */
package com.selvotec.android.Fragment.Trade

import com.selvotec.android.ViewIds.Id
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.MarketPlaceAdapter
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class MarketPlaceFragment : BaseFragment() {

    private var viewCache: HashMap<Int, View?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fragment_social_market,container,false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            baseActivity.setStatusBarLight(true)
        }
        (findViewById(Id.swipe_socialMarket) as SwipeRefreshLayout).setOnRefreshListener { loadMarketPlace() }
        (findViewById(Id.rvSocialMarket) as RecyclerView).layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        loadMarketPlace()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hide and show don't run onActivityCreated again, so the light status bar is reapplied
        // each time the fragment becomes visible.
        if (!hidden && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            baseActivity.setStatusBarLight(true)
    }

    private fun loadMarketPlace() {
        // doOnSubscribe runs on the calling thread, here the main thread from onActivityCreated or
        // the refresh listener; success and error callbacks follow observeOn, so they also touch
        // views on the main thread.
        val coins = ApiUtils.getApiClient()
                .getMarketplace()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .doOnSubscribe(Consumer {
                    (findViewById(Id.swipe_socialMarket) as SwipeRefreshLayout).isRefreshing = true
                })
                .doOnSuccess(Consumer {
                    (findViewById(Id.swipe_socialMarket) as SwipeRefreshLayout).isRefreshing = false
                })
                .doOnError(Consumer {
                    (findViewById(Id.swipe_socialMarket) as SwipeRefreshLayout).isRefreshing = false
                })
        // Only errCode 200 installs a new adapter with the response data; any other code leaves
        // the current list on screen.
        addDisposable(coins.subscribeWithResponse {
            if (it.errCode == 200) {
                (findViewById(Id.rvSocialMarket) as RecyclerView).adapter = MarketPlaceAdapter(it.data, baseActivity as Context)
            }
        })
    }

    // Looks up views in the fragment's root view and caches them by id.
    fun findViewById(id: Int): View? {
        val cache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }
        // Returns null without caching while the fragment has no view.
        return cache.getOrPut(id) { (view ?: return null).findViewById(id) }
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Prevents views from the destroyed layout being reused after recreation.
        clearViewCache()
    }
}
