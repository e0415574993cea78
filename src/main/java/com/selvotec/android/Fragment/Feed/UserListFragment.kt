/*
 * Shows a paged, pull-to-refresh list of users, with the source endpoint chosen by a mode enum
 * passed in the fragment arguments. onActivityCreated reads the arguments and wires the
 * RecyclerView, adapter and search box, then calls loadPage, which hands off to one loader per
 * mode. Each loader runs its request on an IO thread, toggles the loading indicators, and passes
 * the result to handleUsersResponse on the main thread. The shared page field is both the next
 * page to request and the switch between replacing and appending items, so every reset sets it to
 * 1 and clears the adapter before loading. The empty view follows the adapter's item count through
 * a data observer and through direct calls after each response.
 */
package com.selvotec.android.Fragment.Feed

import com.selvotec.android.ViewIds.Id
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.selvotec.android.Activity.NewsFeed.UserListActivity
import com.selvotec.android.Adapter.UserListAdapter
import com.selvotec.android.Constants.decoration.DividerItemDecoration
import com.selvotec.android.Constants.Callback
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.UserDataModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.subscribeWithResponse
import com.selvotec.android.api.ApiUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Arguments are expected from newInstance; without a mode entry, onActivityCreated throws.
 */
class UserListFragment : BaseFragment() {

    lateinit var newsFeedShareAdapter: UserListAdapter
    /**
     * Chooses the endpoint in loadPage, whether the search card is visible, and the empty-view
     * icon and text; NONE loads nothing.
     */
    private var mode: UserListActivity.UserListMode = UserListActivity.UserListMode.NONE
    /**
     * Search text sent to the endpoints that accept it; it is kept across refresh and
     * pull-to-refresh.
     */
    private var query = ""
    private var postId = ""
    /**
     * Handed unchanged to the adapter at construction.
     */
    private var limit = -1
    private var targetUserId = ""
    /**
     * Next page to request, starting at 1. handleUsersResponse increments it after each successful
     * response, so after page 1 succeeds it is 2 and the adapter's onDone callback fetches page 2.
     */
    private var page = 1
    private var level = 0

    /**
     * Receives the item count and the end-reached flag, and is invoked only in
     * MODE_REQUESTED_LIST.
     */
    private var onCountChangedListener: ((Int, Boolean) -> Unit)? = null

    companion object FACTORY {
        /**
         * Each parameter is stored in the Bundle under the key that onActivityCreated reads back;
         * mode is stored as a Serializable so the enum value can be restored from the arguments.
         */
        fun newInstance(mode: UserListActivity.UserListMode,
                        postId: String = "",
                        targetUserId: String = "",
                        limit: Int = -1,
                        level: Int = 0): UserListFragment {
            val fragment =
                UserListFragment()
            val args = Bundle()
            args.putSerializable("mode", mode)
            args.putString("post_id", postId)
            args.putString("target_user_id", targetUserId)
            args.putInt("limit", limit)
            args.putInt("level", level)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_list, container, false)
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A missing or null mode fails here at once, instead of leaving the list silently empty.
        mode = arguments?.getSerializable("mode") as UserListActivity.UserListMode?
            ?: throw IllegalArgumentException("Value for key mode is missing.")
        postId = arguments?.getString("post_id") ?: ""
        targetUserId = arguments?.getString("target_user_id") ?: ""
        // Bundle.getInt returns 0 for an absent key, so the -1 and 0 fallbacks apply only when
        // arguments itself is null.
        limit = arguments?.getInt("limit") ?: -1
        level = arguments?.getInt("level") ?: 0

        // Pull-to-refresh empties the list and resets page to 1, so handleUsersResponse replaces
        // the items rather than appending to stale ones.
        requireView().findViewById<SwipeRefreshLayout>(Id.swKeywordRefresh).setOnRefreshListener {
            newsFeedShareAdapter.clearItems()
            page = 1
            loadPage(page)
        }

        // The search card appears only in first-time follow mode, the only mode that reloads on
        // each search-box emission below.
        if(mode == UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW) requireView().findViewById<CardView>(Id.cardViewSearch).visibility = View.VISIBLE
        else requireView().findViewById<CardView>(Id.cardViewSearch).visibility = View.GONE

        requireView().findViewById<RecyclerView>(Id.rvUsersList).setHasFixedSize(true)
        val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(Id.rvUsersList).layoutManager = mLayoutManager
        requireView().findViewById<RecyclerView>(Id.rvUsersList).addItemDecoration(
            DividerItemDecoration(
                activity,
                LinearLayoutManager.VERTICAL
            )
        )
        requireView().findViewById<RecyclerView>(Id.rvUsersList).itemAnimator =
            DefaultItemAnimator()
        // The adapter calls onDone to ask for more items; page already points at the next page
        // because handleUsersResponse advanced it.
        newsFeedShareAdapter = UserListAdapter(getBaseActivity(), mode, requireView().findViewById(
            Id.rvUsersList), limit, object : Callback {
            override fun onDone() {
                loadPage(page)
            }
        })

        requireView().findViewById<RecyclerView>(Id.rvUsersList).adapter = newsFeedShareAdapter
        // Only the requested list gets an icon, a visible title and a text view without compound
        // drawables; other modes pass 0 as the resource.
        requireView().findViewById<ImageView>(Id.ivEmptyView).setImageResource(
            when (mode) {
                UserListActivity.UserListMode.MODE_REQUESTED_LIST -> {
                    requireView().findViewById<TextView>(Id.tvEmptyTextView)
                        .setCompoundDrawables(null, null, null, null)
                    requireView().findViewById<TextView>(Id.tvEmptyTitleView)?.visibility =
                        View.VISIBLE
                    R.drawable.ic_add_user
                }
                else -> {
                    0
                }

            }
        )
        // Inserts are not observed here; handleUsersResponse calls updateEmptyView itself after
        // setting or adding items, while this observer handles full changes and removals reported
        // by the adapter.
        newsFeedShareAdapter.registerAdapterDataObserver(object :
            RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                super.onChanged()

                updateEmptyView()
            }

            override fun onItemRangeRemoved(position: Int, itemCount: Int) {
                super.onItemRangeRemoved(position, itemCount)
                updateEmptyView()
            }
        })

        // The first page loads before the search subscription is set up.
        loadPage(page)
        // Every emitted query is stored, so other modes send it on their next load, but only
        // first-time follow mode restarts from page 1 on each emission.
        SearchObservables.observeSearchView(requireView().findViewById<SearchView>(Id.searchView))
            .doOnNext { query = it }
            .subscribe {

                if(mode == UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW) {
                    hideKeyboard()
                    page = 1
                    newsFeedShareAdapter.clearItems()
                    loadPage(page)
                }
            }
    }

    private fun loadPage(page: Int) {
        // Following and chat-followers share one endpoint. NONE and any unlisted mode load
        // nothing, so the list stays empty. A first page drops the pending requests, so their late
        // results cannot mix into the new list.
        if (page == 1) clearDisposables()
        when (mode) {
            UserListActivity.UserListMode.MODE_SHARE -> {
                loadShareUsers(page)
            }
            UserListActivity.UserListMode.MODE_LIKE -> {
                loadLikeUsers(page)
            }
            UserListActivity.UserListMode.MODE_FOLLOWERS -> {
                loadFollowers(page)
            }
            UserListActivity.UserListMode.MODE_FOLLOWING, UserListActivity.UserListMode.MODE_CHAT_FOLLOWERS -> {
                loadFollowing(page)
            }
            UserListActivity.UserListMode.MODE_SUGGESTED -> {
                loadSuggested(page)
            }
            UserListActivity.UserListMode.MODE_REQUESTED_LIST -> {
                loadRequested(page)
            }
            UserListActivity.UserListMode.MODE_MUTED_USERS -> {
                loadMuted(page)
            }
            UserListActivity.UserListMode.MODE_TRENDING_PEOPLE -> {
                loadTrending(page)
            }
            UserListActivity.UserListMode.MODE_BLOCCKED -> {
                loadBlocked(page)
            }
            UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW -> {
                loadFirstTimeFollow(page)
            }
            UserListActivity.UserListMode.MODE_LEVEL_USERS -> {
                loadLevelUsers(page)
            }
            else -> {
            }
        }
    }

    /**
     * errCode -1 or 200 counts as success: page 1 replaces the list, later pages append, then page
     * advances. On failure, a first page leaves the list empty and endReached is forced to true,
     * so the adapter stops asking for more. It reads the page field, not the page that a loader
     * passed to the request.
     */
    private fun handleUsersResponse(response: BaseResponse<List<UserDataModel>>, isLastPage: Boolean = false) {
        newsFeedShareAdapter.endReached = isLastPage
        if (response.errCode == -1 || response.errCode == 200) {
            // Null data is treated as an empty list, so an empty successful page still advances
            // page.
            val items = (response.data ?: emptyList()).toMutableList<UserDataModel?>()
            if (page == 1) {
                newsFeedShareAdapter.setItems(items)
            } else {
                newsFeedShareAdapter.addItems(items)
            }
            page++
        } else {
            if (page == 1)
                newsFeedShareAdapter.clearItems()
            newsFeedShareAdapter.endReached = true
        }
        // The server message becomes the empty-view text, and updateEmptyView falls back to its
        // default if the message is blank.
        updateEmptyView(response.errMsg)
    }

    /**
     * Observer callbacks rely on the default message, because they have no server response.
     */
    private fun updateEmptyView(msg: String = "No Records found.") {
        if (newsFeedShareAdapter.items.isEmpty()) {
            view?.findViewById<LinearLayout>(Id.llEmptyView)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<LinearLayout>(Id.llEmptyView)?.visibility = View.GONE
        }
        view?.findViewById<TextView>(Id.tvEmptyTextView)?.text =
            if (msg.isBlank()) "No Records found." else msg

        // In requested-list mode, the listener gets the current count and end flag, and the text
        // is always replaced by the fixed hint, whatever msg was.
        if (mode == UserListActivity.UserListMode.MODE_REQUESTED_LIST) {
            onCountChangedListener?.invoke(newsFeedShareAdapter.items.size, newsFeedShareAdapter.endReached)
            view?.findViewById<TextView>(Id.tvEmptyTextView)?.text =
                "When People ask to follow you, you'll see their requests here."
        }
    }

    /**
     * Sends the level from the arguments. The result is a plain list, so isLastPage stays false
     * and only an error response marks the end.
     */
    private fun loadLevelUsers(page:Int){
        addDisposable(
            ApiUtils.getAPIService().getReferralUsers(level,page)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}
           .subscribeWithResponse {
               handleUsersResponse(it)
           })
    }


    /**
     * Like the other loaders, the request is registered through addDisposable, which ties it to
     * the set that loadPage clears for page 1. doOnSubscribe shows a loader, and both doOnSuccess
     * and doOnError hide it again.
     */
    private fun loadShareUsers(page: Int) {
        addDisposable(
            ApiUtils.getAPIService(activity)
                .getShareUsers(postId, page)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
            handleUsersResponse(it)
        })
    }

    /**
     * Uses postId from the arguments, like loadShareUsers, and gets back a plain list.
     */
    private fun loadLikeUsers(page: Int) {
        addDisposable(
            ApiUtils.getAPIService(activity)
                .getPostLikes(postId, page)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
            handleUsersResponse(it)
        })
    }



    /**
     * This endpoint wraps the list with a page count. The list is repackaged as a BaseResponse
     * with the same code and message, and the page counts as last when total_pages equals the
     * requested page, for example total_pages 3 while loading page 3. Null data gives false.
     */
    private fun loadFollowers(page: Int) {
        addDisposable(
            ApiUtils.getAccountService()
                .getFollowers(targetUserId, page.toString(), query)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * Also serves MODE_CHAT_FOLLOWERS, and unpacks the response the same way as loadFollowers.
     */
    private fun loadFollowing(page: Int) {
        addDisposable(
            ApiUtils.getAccountService()
                .getFollowing(targetUserId, page.toString(), query)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * Sends targetUserId and the current query along with the page number as a string.
     */
    private fun loadSuggested(page: Int) {
        addDisposable(
            ApiUtils.getAccountService()
                .getSuggestedPeople(targetUserId, page.toString(), query)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * Sends only the page, with no user or query. Its results reach the count listener through
     * updateEmptyView.
     */
    private fun loadRequested(page: Int) {
        addDisposable(
            ApiUtils.getAccountService()
                .getRequestedList(page.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * Sends only the page, and unpacks the response as loadFollowers does.
     */
    private fun loadMuted(page: Int) {
        addDisposable(
            ApiUtils.getAccountService()
                .getMuteList(page.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * Uses the people search endpoint with the current query; here the page is passed as an Int,
     * not a string.
     */
    private fun loadTrending(page: Int) {
        addDisposable(
                ApiUtils.getAPIService(activity)
                .searchPeople(page, query)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}.subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * Sends only the page, and unpacks the response as loadFollowers does.
     */
    private fun loadBlocked(page: Int) {
        addDisposable(
            ApiUtils.getAccountService()
                .getBlockedUsers(page.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{hideProgressBar()}
                .subscribeWithResponse {
                  handleUsersResponse(BaseResponse(it.errCode,it.errMsg,it.data?.list), it.data?.total_pages == page)
        })
    }

    /**
     * The query comes from the search box. The response is a plain list, so endReached stays false
     * on success.
     */
    private fun loadFirstTimeFollow(page: Int) {
        addDisposable(
            ApiUtils.getAPIService(activity)
                .getFollowList(page, query)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe { showProgressBar() }
                .doOnError { hideProgressBar() }.doOnSuccess{ hideProgressBar()}.subscribeWithResponse {
            handleUsersResponse(it)
        })
    }

    /**
     * Clears both the full-screen bar and the adapter's footer loader, whichever showProgressBar
     * turned on, and stops the refresh spinner.
     */
    private fun hideProgressBar() {
        view?.findViewById<ProgressBar>(Id.pbUsersList)?.visibility = View.GONE
        newsFeedShareAdapter.hideLoading()
        if (requireView().findViewById<SwipeRefreshLayout>(R.id.swKeywordRefresh).isRefreshing)
            requireView().findViewById<SwipeRefreshLayout>(Id.swKeywordRefresh).setRefreshing(false)

    }

    /**
     * Runs on subscribe, and hides the empty view so it does not show beneath the loader.
     */
    private fun showProgressBar() {

        view?.findViewById<LinearLayout>(Id.llEmptyView)?.visibility = View.GONE
        // The full-screen loader is only for a first page that is not a pull-to-refresh.
        if (page == 1 && !requireView().findViewById<SwipeRefreshLayout>(R.id.swKeywordRefresh).isRefreshing) {
            view?.findViewById<ProgressBar>(Id.pbUsersList)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<ProgressBar>(Id.pbUsersList)?.visibility = View.GONE
            // Later pages and pull-to-refresh use the adapter's in-list loader instead.
            newsFeedShareAdapter.showLoading()
        }
    }

    /**
     * Public entry for a host to set a new query. It hides the keyboard, resets to page 1 and
     * reloads in every mode, unlike the search box, which reloads only in first-time follow mode.
     */
    fun search(query: String) {
        hideKeyboard()
        this.query = query
        page = 1
        newsFeedShareAdapter.clearItems()
        loadPage(page)
    }

    /**
     * Reloads from page 1 with the current query.
     */
    fun refresh() {
        search(query)
    }

    /**
     * Passing null removes the listener; it is only called in requested-list mode.
     */
    fun setOnCountChangedListener(listener: ((Int, Boolean) -> Unit)?) {
        onCountChangedListener = listener
    }
}
