/*
 * Shows a searchable, paged list of chat users from the chat API, with pull-to-refresh and an
 * empty-state message. onActivityCreated prepares the RecyclerView and creates the adapter.
 * loadChatUsers runs on every resume, on refresh() and on search(), and each time builds a new
 * data source factory and LiveData, then observes it. The apiCall lambda reads searchText at each
 * page request, so the current search applies to every page loaded afterwards. showLoading and
 * hideLoading toggle the refresh spinner around each request.
 */
package com.selvotec.android.Fragment.Feed

import com.selvotec.android.ViewIds
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.ChatListAdapter
import com.selvotec.android.Constants.decoration.DividerItemDecoration
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.UserDataModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.utils.createPagedListConfig
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class ChatListFragment : BaseFragment(), Refreshable {

    private var searchText: String = ""

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_chats, container, false)
        return view
    }

    /**
     * onResume follows onActivityCreated, so chatListAdapter is already set when loadChatUsers
     * submits lists to it.
     */
    override fun onResume() {
        super.onResume()
        loadChatUsers()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Keeps the soft keyboard hidden when this screen appears.
        hostActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        // Tells the RecyclerView that item changes do not alter its own size.
        requireView().findViewById<RecyclerView>(ViewIds.Id.recycler_view_chat).setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(hostActivity().applicationContext)
        requireView().findViewById<RecyclerView>(ViewIds.Id.recycler_view_chat).layoutManager = layoutManager

        requireView().findViewById<RecyclerView>(ViewIds.Id.recycler_view_chat).addItemDecoration(
            DividerItemDecoration(
                hostActivity(),
                1
            )
        )
        requireView().findViewById<RecyclerView>(ViewIds.Id.recycler_view_chat).itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()

        chatListAdapter = ChatListAdapter(hostActivity(), this)
        requireView().findViewById<RecyclerView>(ViewIds.Id.recycler_view_chat).adapter = chatListAdapter

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpChatUsers).setOnRefreshListener {
            // Only the most recent factory is invalidated; the rebuilt list uses the current
            // searchText.
            itemDataSourceFactory.pagingData.value?.invalidate()
        }
    }

    /**
     * Rebuilds the whole paging pipeline instead of only invalidating the data source.
     */
    override fun refresh() {
        loadChatUsers()
    }

    fun search(text: String?) {
        clearDisposables()
        // A null query is treated as an empty search.
        searchText = text ?: ""

        loadChatUsers()
    }

    lateinit var chatListAdapter: ChatListAdapter

    /**
     * Replaced on every loadChatUsers call; the refresh listener always reads the latest one.
     */
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<List<UserDataModel>, UserDataModel>

    private fun loadChatUsers() {

        // The response data is the user list itself; null data becomes an empty list.
        val extractUsers: (response: BaseResponse<List<UserDataModel>>) -> List<UserDataModel> = {
            it.data.orEmpty()
        }

        // The side-effect callbacks come before observeOn, so success and error callbacks run off
        // the main thread, which is why showLoading and hideLoading post to the UI thread.
        val apiCall: (page: Int) -> Single<Response<List<UserDataModel>>> = { page ->
            ApiUtils.chatApi().getChats(page, searchText)
                .subscribeOn(Schedulers.io())
                .doOnSubscribe { showLoading() }
                .doOnError { hideLoading() }
                .doOnSuccess { hideLoading() }
                .observeOn(AndroidSchedulers.mainThread())
        }

        // Only a 404 on the first page shows the message; a 500 on page 1, or a 404 on page 2,
        // shows nothing.
        val onPageError: (response: BaseResponse<List<UserDataModel>>, page: Int) -> Unit = {
                response: BaseResponse<List<UserDataModel>>, page: Int ->
            if (response.errCode == 404 && page == 1) {
                view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text = response.errMsg
                view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.VISIBLE
            }
        }

        itemDataSourceFactory = ApiDataSourceFactory(extractUsers, apiCall, onPageError)

        val config = createPagedListConfig()
        val itemLiveDataPagedList = LivePagedListBuilder(itemDataSourceFactory, config).build()

        itemLiveDataPagedList.observe(this, Observer { pagedList ->
            chatListAdapter.submitList(pagedList)
        })


    }

    private fun showLoading() {
        hostActivity().runOnUiThread {
            // The empty message is hidden at the start of every request, including requests for
            // later pages.
            view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.GONE
            view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpChatUsers)?.isRefreshing = true
        }
    }

    private fun hideLoading() {
        hostActivity().runOnUiThread {

            view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpChatUsers)?.isRefreshing = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
