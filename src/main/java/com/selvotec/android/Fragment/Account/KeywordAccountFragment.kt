/*
 * Shows a paged list of keyword account entries for one target user and post type, fetched page by
 * page from the account API, with pull-to-refresh and an empty-state message. setupViews reads the
 * arguments stored by newInstance and must run before setupPagedList, because the page-fetching
 * lambda reads targetUserId and mParamPostType each time it runs. setupPagedList wires three
 * lambdas (extract the list, fetch a page, report a failed first page) into an
 * ApiDataSourceFactory. LivePagedListBuilder turns that factory into LiveData whose lists go to
 * the adapter. Every successful page response also sends owned, lifetime earning and last payout
 * figures to a host that implements MyDetailsListener.
 */
package com.selvotec.android.Fragment.Account

import com.selvotec.android.ViewIds
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.paging.LivePagedListBuilder
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selvotec.android.Adapter.KeywordAccountAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.keywordAccountModel
import com.selvotec.android.R
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.paging.ApiDataSourceFactory
import com.selvotec.android.paging.ApiPagingSource
import com.selvotec.android.utils.PostType
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class KeywordAccountFragment : BaseFragment() {

    /**
     * Implemented by the host context to receive the summary figures; values are built with
     * toString, so a missing body field arrives as the text "null".
     */
    interface MyDetailsListener{
       fun showSummary(owned :String,lifetimeEarning:String,lastPayout:String)
    }

    private var targetUserId: String? = null
    /**
     * Assigned in setupPagedList; the refresh listener registered earlier only reads it when the
     * user swipes, after it is set.
     */
    lateinit var itemDataSourceFactory: ApiDataSourceFactory<keywordAccountModel, keywordAccountModel.keywordAccountList>
    lateinit var keywordAccountAdapter: KeywordAccountAdapter
    lateinit var mParamPostType: PostType

     var  detailsListener :MyDetailsListener? = null

    companion object {
        /**
         * The keys "type" and "target_user_id" must match the ones read back in setupViews.
         */
        fun newInstance(postType: PostType, targetUserId: String): KeywordAccountFragment {
            val fragment = KeywordAccountFragment()
            val args = Bundle()
            args.putSerializable("type", postType)
            args.putString("target_user_id", targetUserId)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_keyword_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Order matters: setupPagedList needs the arguments and adapter prepared by setupViews.
        setupViews()
        setupPagedList()
    }

    override fun onAttach(context: Context) {

        super.onAttach(context)
        try {
            // A host that does not implement MyDetailsListener makes the cast throw; the exception
            // is swallowed and detailsListener stays null, so summaries are skipped.
            detailsListener = context as MyDetailsListener
        } catch (e: Exception) {
        }
    }

    private fun setupViews() {

        arguments?.let {
            // A missing or null "type" argument falls back to PostType.none.
            mParamPostType = (it.getSerializable("type") as PostType?) ?: PostType.none
            targetUserId = it.getString("target_user_id")
        }

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpkeywordAccount).setOnRefreshListener {
            // Invalidating the current data source makes LivePagedListBuilder build a fresh list
            // from the factory.
            itemDataSourceFactory.pagingData.value?.invalidate()
        }

        requireView().findViewById<RecyclerView>(ViewIds.Id.rvkeywordAccount)?.apply {
            layoutManager = LinearLayoutManager(hostActivity(), RecyclerView.VERTICAL, false)
        }

        // Created here but attached to the RecyclerView only at the end of setupPagedList.
        keywordAccountAdapter = KeywordAccountAdapter(hostActivity())
    }

    private fun setupPagedList() {

        // A response with no data or no list yields an empty page instead of failing.
        val extractList: (response: BaseResponse<keywordAccountModel>) -> List<keywordAccountModel.keywordAccountList> = {
            it.data?.list.orEmpty()
        }

        // Invoked once per page number; a null targetUserId is sent as an empty string.
        val apiCall: (page: Int) -> Single<Response<keywordAccountModel>> = { page ->
            ApiUtils.accountApi().getPostList(
                targetUserId ?: "",
                mParamPostType,
                page
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    addDisposable(it)
                    // doOnSubscribe runs on whatever thread subscribes, which this chain does not
                    // fix, so view changes are posted to the UI thread.
                    activity?.runOnUiThread {
                        // The spinner is shown only for the first page; later pages load without
                        // it, but each request still hides the empty message.
                        if (page == 1) {
                            view?.findViewById<SwipeRefreshLayout>(ViewIds.Id.swpkeywordAccount)?.isRefreshing = true
                        }
                        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.GONE
                    }
                }.doOnSuccess {
                        detailsListener?.showSummary(it.body()?.owned.toString(),it.body()?.lifetime_earning.toString(),
                            it.body()?.last_payout.toString())




                    // Runs after observeOn(mainThread), so the view can be touched directly here.
                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpkeywordAccount).isRefreshing = false
                }
                .doOnError {

                    requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpkeywordAccount).isRefreshing = false

                }
        }

        // Shows errMsg only when the first page comes back empty; for example, an empty page 3
        // leaves the screen unchanged.
        val onPageError: (baseResponse: BaseResponse<keywordAccountModel>, page: Int) -> Unit = {
                baseResponse: BaseResponse<keywordAccountModel>, page: Int ->
            if ((baseResponse.data?.list.orEmpty()).isEmpty() && page == 1) {
                activity?.runOnUiThread {
                    view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text = baseResponse.errMsg
                    view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.VISIBLE
                }
            }
        }

        itemDataSourceFactory = ApiDataSourceFactory(extractList, apiCall, onPageError)

        // Without placeholders, the adapter only ever holds items that have actually loaded.
        val pagedListConfig = PagedList.Config.Builder()
            .setEnablePlaceholders(false)
            .setPageSize(ApiPagingSource.defaultPageSize())
            .build()

        val itemLiveDataPagedList = LivePagedListBuilder(itemDataSourceFactory, pagedListConfig)
                .build()

        // Each new PagedList, such as one built after a refresh, replaces the adapter's content.
        itemLiveDataPagedList.observe(this, Observer { pagedList ->
            keywordAccountAdapter.submitList(pagedList)
        })

        requireView().findViewById<RecyclerView>(ViewIds.Id.rvkeywordAccount)?.adapter = keywordAccountAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
