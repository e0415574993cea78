/*
 * Shows a server-supplied summary as groups in an expandable list, in one of two modes fixed by
 * the "mode" argument: 0 loads the trade summary, and any other value loads the keyword summary.
 * onViewCreated builds the one adapter for the current mode. onActivityCreated then starts the
 * first load and wires pull-to-refresh to clear the data and reload. Each group starts with an
 * empty child list; picking a time range on a group fetches its children, or stores one fixed
 * child for the titles "posts" and "users". Every request toggles the swipe spinner, and all list
 * state lives in the adapter's groups list and groupedTrades map.
 */
package com.selvotec.android.Fragment.Trade

import com.selvotec.android.ViewIds.Id
import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.selvotec.android.Adapter.TopTradeAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Trade.TopTradeChilds
import com.selvotec.android.Model.Trade.TradeSummaryModel
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

// mode 0 shows the top trades, any other value shows the stats
@SuppressLint("ValidFragment")
class TopTradeFragment() : BaseFragment() {
    // mode travels in the arguments, so a fragment restored with its activity keeps it.
    constructor(mode: Int) : this() { arguments = Bundle().apply { putInt("mode", mode) } }
    /**
     * Read on every access rather than cached; requireArguments throws IllegalStateException when
     * the fragment was built with the no-argument constructor and never given arguments.
     */
    private val mode: Int get() = requireArguments().getInt("mode")

    /**
     * Only the adapter matching mode is assigned, in setupAdapters; touching the other one throws
     * UninitializedPropertyAccessException, so every use sits behind the same mode check.
     */
    lateinit var topTradeAdapter : TopTradeAdapter
    lateinit var statsAdapter : TopTradeAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_fragment__top, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Runs after onViewCreated has called setupAdapters, so the adapter that the response
        // handlers fill is already assigned.
        if (mode == 0) {
            loadTopSummary()
        } else {
            loadStatsSummary()
        }

        (requireView().findViewById<SwipeRefreshLayout>(Id.swpTopTrade)).setOnRefreshListener {

            if (mode == 0) {
                // Both the map and the group list are emptied before reloading, because
                // populateTradeList clears only the map and appends groups; without this step a
                // refresh would list every group twice.
                topTradeAdapter.groupedTrades.clear()
                topTradeAdapter.groups.clear()
                topTradeAdapter.notifyDataSetInvalidated()
                loadTopSummary()
            } else {
                statsAdapter.groupedTrades.clear()
                statsAdapter.groups.clear()
                statsAdapter.notifyDataSetInvalidated()
                loadStatsSummary()
            }
        }
    }

    private fun loadTopSummary() {

        // The spinner turns on at subscription and off on the first emission or on error; the
        // lambda passed to subscribeWithResponse forwards the response to handleSummaryResponse,
        // and the result is handed to addDisposable.
        addDisposable(subscribeWithResponse(
            ApiUtils.getTradeService().getTradeSummary()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer {
                    showRefreshing()
                })
                .doOnNext(Consumer {
                    hideRefreshing()
                })
                .doOnError(Consumer {
                    hideRefreshing()
                }),{response->
                    handleSummaryResponse(response)
            }
        ))
    }

    private fun loadStatsSummary() {

        // Same pipeline as loadTopSummary but against the keyword summary endpoint; both share
        // handleSummaryResponse, which picks the adapter by mode.
        addDisposable(subscribeWithResponse(
            ApiUtils.getTradeService().getKeywordSummary()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer {
                    showRefreshing()
                })
                .doOnNext(Consumer {
                    hideRefreshing()
                })
                .doOnError(Consumer {
                    hideRefreshing()
                }),{response->
                handleSummaryResponse(response)
            }
        ))
    }

    private fun handleSummaryResponse(response: BaseResponse<List<TradeSummaryModel>>) {

        // Any code other than 200 shows the no-records text and hides the list without touching
        // adapter data; a 200 with null data shows the list but leaves its contents as they were.
        if (response.errCode == 200){
            requireView().findViewById<TextView>(Id.txt_no_records).visibility = View.GONE
            requireView().findViewById<ExpandableListView>(Id.expandTopTrade).visibility = View.VISIBLE
            response.data?.let { populateTradeList(it) }
        } else {
            requireView().findViewById<TextView>(Id.txt_no_records).visibility = View.VISIBLE
            requireView().findViewById<ExpandableListView>(Id.expandTopTrade).visibility = View.GONE
        }
    }

    private fun populateTradeList(data : List<TradeSummaryModel>) {

        if (mode == 0) {
            topTradeAdapter.groupedTrades.clear()
            data.forEach {
                // Each group gets an empty child list; its children are fetched only when a time
                // range is picked on that group, through loadSortedChildren.
                topTradeAdapter.groupedTrades[it] = listOf()
                topTradeAdapter.groups.add(it)
            }
            topTradeAdapter.notifyDataSetChanged()
        } else {
            statsAdapter.groupedTrades.clear()
            data.forEach {
                statsAdapter.groupedTrades[it] = listOf()
                statsAdapter.groups.add(it)
            }
            statsAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Called from doOnNext and doOnError on the main thread; requireView throws
     * IllegalStateException if the view is gone when the response arrives.
     */
    private fun hideRefreshing() {
        (requireView().findViewById<SwipeRefreshLayout>(Id.swpTopTrade)).isRefreshing = false
    }

    private fun showRefreshing() {
        (requireView().findViewById<SwipeRefreshLayout>(Id.swpTopTrade)).isRefreshing = true
    }

    private fun setupAdapters() {

        if (mode == 0) {
            // The adapter's callback delivers (sortedPosition, groupPosition), and the lambda
            // swaps them to match the (position, sortedPosition) order of loadSortedChildren.
            topTradeAdapter = TopTradeAdapter(mode, hostActivity() as Context, requireView().findViewById<ExpandableListView>(
                Id.expandTopTrade),{sortedPosition, groupPosition ->
                loadSortedChildren(groupPosition, sortedPosition)
            })
            requireView().findViewById<ExpandableListView>(Id.expandTopTrade).setAdapter(topTradeAdapter)
            // keep only one group expanded at a time
            requireView().findViewById<ExpandableListView>(Id.expandTopTrade).setOnGroupExpandListener{groupPosition->
                if (topTradeAdapter.selectedPosition != -1 && groupPosition != topTradeAdapter.selectedPosition){
                    // Example: with group 2 expanded (selectedPosition 2), expanding group 5
                    // collapses 2 here, and the next line records 5; re-expanding the recorded
                    // group skips this collapse, and -1 means no group has been recorded yet.
                    requireView().findViewById<ExpandableListView>(Id.expandTopTrade).collapseGroup(topTradeAdapter.selectedPosition)
                }
                topTradeAdapter.selectedPosition = groupPosition
            }
        } else {
            statsAdapter = TopTradeAdapter(mode, baseActivity as Context, requireView().findViewById<ExpandableListView>(R.id.expandTopTrade),{sortedPosition, groupPosition ->
                loadSortedChildren(groupPosition, sortedPosition)
            })
            requireView().findViewById<ExpandableListView>(Id.expandTopTrade).setAdapter(statsAdapter)
            requireView().findViewById<ExpandableListView>(Id.expandTopTrade).setOnGroupExpandListener{groupPosition->
                if (statsAdapter.selectedPosition != -1 && groupPosition != statsAdapter.selectedPosition){
                    requireView().findViewById<ExpandableListView>(Id.expandTopTrade).collapseGroup(statsAdapter.selectedPosition)
                }
                statsAdapter.selectedPosition = groupPosition
            }
        }
    }

    private fun loadSortedChildren(position: Int, sortedPosition: Int) {

        // sortedPosition indexes the TimeRange constants in declaration order, so 1 picks the
        // second constant's code; a value outside the enum's size throws
        // ArrayIndexOutOfBoundsException.
        val timeMode = TopTradeAdapter.TimeRange.values()[sortedPosition].code

        if (mode == 0) {
            // position must be a valid index into groups, or the lookup throws
            // IndexOutOfBoundsException.
            val title = topTradeAdapter.groups[position].title
            // The titles "posts" and "users" get one fixed child from setChildMessage with no
            // request; any other title, with null mapped to an empty string, is fetched from the
            // trade list endpoint with the chosen time range.
            when(title){
                "posts"-> setChildMessage(position, "https://www.socialapp.example/trades/posts/m")
                "users"-> setChildMessage(position, "https://www.socialapp.example/trades/users/m")
                else -> {
                    addDisposable(subscribeWithResponse(
                        ApiUtils.getTradeService().getTradeList(title ?: "", timeMode)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(Consumer {
                                showRefreshing()
                            })
                            .doOnNext(Consumer {
                                hideRefreshing()
                            })
                            .doOnError(Consumer {
                                hideRefreshing()
                            }), {response->
                            handleChildrenResponse(response, position, title ?: "")
                        }
                    ))
                }
            }
        } else {

            // Stats groups request children by title only, so timeMode is computed but not sent,
            // and picking a different time range re-requests the same data.
            val title = statsAdapter.groups[position].title
            when(title){
                "posts"-> setChildMessage(position, "https://www.socialapp.example/trades/posts/m")
                "users"-> setChildMessage(position, "https://www.socialapp.example/trades/users/m")
                else -> {
                    addDisposable(subscribeWithResponse(
                        ApiUtils.getTradeService().getKeywordStats(title ?: "")
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnSubscribe(Consumer {
                                showRefreshing()
                            })
                            .doOnNext(Consumer {
                                hideRefreshing()
                            })
                            .doOnError(Consumer {
                                hideRefreshing()
                            }), {response->
                            handleChildrenResponse(response, position, title ?: "")
                        }
                    ))
                }
            }
        }
    }

    /**
     * Replaces the group's children with a single entry whose url holds the given message, then
     * notifies the adapter so the list redraws.
     */
    private fun setChildMessage(position: Int, message : String) {
        val list = ArrayList<TopTradeChilds>()
        list.add(TopTradeChilds(url = message))
        if (mode == 0) {
            topTradeAdapter.groupedTrades[topTradeAdapter.groups[position]] = list
            topTradeAdapter.notifyDataSetChanged()
        } else {
            statsAdapter.groupedTrades[statsAdapter.groups[position]] = list
            statsAdapter.notifyDataSetChanged()
        }
    }

    private fun handleChildrenResponse(response : BaseResponse<List<TopTradeChilds>>, position: Int, title: String) {

        // 200 stores the returned children, or an empty list when data is null; 404 empties the
        // group; any other code keeps the group's previous children, though the adapter is still
        // notified below.
        if (response.errCode == 200){
            if (mode == 0){
                topTradeAdapter.groupedTrades[topTradeAdapter.groups[position]] = response.data ?: listOf()
            } else {
                statsAdapter.groupedTrades[statsAdapter.groups[position]] = response.data ?: listOf()
            }
        } else if (response.errCode == 404)  {
            if (mode == 0){
                topTradeAdapter.groupedTrades[topTradeAdapter.groups[position]] = listOf()
            } else {
                statsAdapter.groupedTrades[statsAdapter.groups[position]] = listOf()
            }
        }
        if (mode == 0){
            topTradeAdapter.notifyDataSetChanged()
        } else {
            statsAdapter.notifyDataSetChanged()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Adapters are created here, once the view exists, because setupAdapters finds the list
        // view through requireView and onActivityCreated relies on them being assigned.
        setupAdapters()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
