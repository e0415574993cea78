/*
 * Shows a paged, searchable list of wallet contacts from the wallet service, and lets the user
 * edit, delete or pick a contact. The adapter is lateinit and holds the current page, so
 * setupRecyclerView must run before any loadContacts call. The page number also decides whether
 * the swipe spinner or the adapter's footer loader is shown. Pull-to-refresh, a new search term
 * and a true ContactAdded event all reset to page 1 and reload, and the adapter is given
 * loadContacts as a callback for other pages. When the host activity was started for a result,
 * picking a contact returns its username and finishes the activity.
 */
package com.selvotec.android.Fragment.Wallet

import com.selvotec.android.ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.snackbar.Snackbar
import com.selvotec.android.Constants.CommonDialogFragment
import com.selvotec.android.Constants.EventBusHolder
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseFragment
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.Contact
import com.selvotec.android.Model.Events
import com.selvotec.android.Model.InfoResponse
import com.selvotec.android.utils.SearchObservables
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.parceler.Parcels
import retrofit2.Response

class ContactListFragment : BaseFragment() {

    lateinit var adapter : ContactListAdapter

    var searchListener : ((String) -> Unit)? = null
    var selectListener : ((String) -> Unit)? = null
    var deleteListener : ((String) -> Unit)? = null
    /**
     * Stays null when the fragment has no arguments bundle, and is passed to the adapter
     * unchanged.
     */
    private var showActions: Boolean? = null
    /**
     * The query sent with every page request; the search stream overwrites it before each reload.
     */
    var searchText = ""
    /**
     * Bundle key that both newInstance and setupRecyclerView use for the actions flag.
     */
    private val actionsArgKey = "acions"
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contact_list, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Must come first: loadContacts reads adapter.page, and the lateinit adapter is only
        // assigned inside setupRecyclerView.
        setupRecyclerView()
        loadContacts(adapter.page)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpContactList).setOnRefreshListener {
            adapter.page = 1
            loadContacts(adapter.page)
        }
        val searchView = requireView().findViewById<SearchView>(ViewIds.Id.searchView)
        // Each search emission is stored in doOnNext before subscribe reloads page 1, so the
        // request carries the new query.
        addDisposable(SearchObservables.observeSearchView(searchView)
                .doOnNext {
                    searchText = it
                }.subscribe {
                    adapter.page = 1
                    loadContacts(adapter.page)
                })

    }

    private fun setupRecyclerView(){
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.Id.rvContactList)
        recyclerView.layoutManager = LinearLayoutManager(activity,LinearLayoutManager.VERTICAL,false)
        showActions = arguments?.getBoolean(actionsArgKey)

        // True only when the activity was started for a result, which makes callingActivity
        // non-null.
        val showReferences = (activity?.callingActivity ?: null) != null
        // In order, the callbacks open the editor, forward to the three public listeners, confirm
        // a delete, return a picked contact and load a given page.
        adapter = ContactListAdapter(recyclerView,
                showActions,
                {
                    openEditContact(it)
                },
                {searchListener?.invoke(it)},
                {selectListener?.invoke(it)},
                { deleteListener?.invoke(it)},
                { confirmDelete(it)},
                { returnSelectedContact(it)},
                { loadContacts(it)},
                showReferences)
        recyclerView.adapter = adapter
    }

    /**
     * Being sticky, an event posted while unregistered is delivered on the next register. Removing
     * it prevents a repeat delivery after the next onStart.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEvent(message: Events.ContactAdded) {
        EventBusHolder.getEventBus().removeStickyEvent(message)
        if (message.message){
            adapter.page = 1
            loadContacts(adapter.page)
        }
    }
    override fun onStart() {
        super.onStart()
        // Registration is paired with unregistering in onStop, so events are handled only while
        // the fragment is started.
        EventBusHolder.getEventBus().register(this)
    }

    override fun onResume() {
        super.onResume()
        // Keeps the keyboard closed on return, even though the screen contains a SearchView.
        activity?.window?.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }
    override fun onStop() {
        super.onStop()
        EventBusHolder.getEventBus().unregister(this)
    }

    private fun openEditContact(contact: Contact){
        val intent = Intent(activity,EditContactActivity::class.java)
        // The Contact is wrapped with Parceler under the "contact" extra for EditContactActivity.
        intent.putExtra("contact", Parcels.wrap(contact))
        startActivity(intent)
    }

    private fun returnSelectedContact(contact: Contact){
        // Outside a for-result launch, a tap never finishes the activity.
        if (activity?.callingActivity == null)return
        val returnIntent = Intent()
        returnIntent.putExtra("result_contact_address", contact.username)
        activity?.setResult(Activity.RESULT_OK, returnIntent)
        activity?.finish()
    }

    private fun confirmDelete(contact: Contact){
        val dialog = CommonDialogFragment.newInstance("CONFIRM",
                "CANCEL", description = "Are you sure you want to Delete this contact?")
        dialog.setPositiveCallback {
            dialog.dismiss()
            deleteContact(contact)
        }
        dialog.setNegativeCallback {
            dialog.dismiss()
        }
        dialog.show(requireActivity().supportFragmentManager,"DeleteContact")
    }

    private fun deleteContact(contact: Contact){
        val jsonObj = com.google.gson.JsonObject()
        // Request body is a JSON object of the form {"contact_id": id}.
        jsonObj.addProperty("contact_id",contact.id)
        // The progress indicator appears on subscribe and is hidden on either a response or an
        // error.
        addDisposable(subscribeWithResponse(ApiUtils.getWalletService()
                .deleteContact(jsonObj)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {showProgress()})
                .doOnNext(Consumer<Response<InfoResponse>> {hideProgress()})
                .doOnError(Consumer<Throwable> {hideProgress()})) {
            this.onDeleteResult(it, contact)
        })
    }

    private fun onDeleteResult(response: BaseResponse<InfoResponse>, contact: Contact){
        val message = if (response.errCode == 200) {
            // The index is taken before removal because notifyItemRemoved needs the item's old
            // position.
            val index = adapter.contacts.indexOf(contact)
            adapter.contacts.remove(contact)
            adapter.notifyItemRemoved(index)
            response.data?.message
        }else response.errMsg
        showSnackbar(message, Snackbar.LENGTH_SHORT)
    }

    private fun loadContacts(page : Int){
        // Set before the request so the progress helpers can choose between the spinner and the
        // footer.
        adapter.page = page
        addDisposable(subscribeWithResponse(ApiUtils.getWalletService()
                .getContactList(adapter.page,searchText)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(Consumer<Disposable> {showContactProgressBar()})
                .doOnNext(Consumer<Response<List<Contact>>> {hideContactProgressBar()})
                .doOnError(Consumer<Throwable> {hideContactProgressBar()})) {
            // searchText is read when the response arrives, not when the request was made.
            this.onContactsLoaded(it, searchText)
        })
    }

    private fun hideContactProgressBar(){
        // Page 1 loads use the pull-to-refresh spinner, and later pages use the adapter's footer
        // loader.
        if (adapter.page == 1) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpContactList).isRefreshing = false
        }else{
            adapter.hideLoading()
        }
    }

    private fun showContactProgressBar(){
        // The empty view is hidden while loading, and onContactsLoaded decides it again
        // afterwards.
        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = View.GONE
        if (adapter.page == 1) {
            requireView().findViewById<SwipeRefreshLayout>(ViewIds.Id.swpContactList).isRefreshing = true
        }else{
            adapter.showLoading()
        }
    }

    private fun onContactsLoaded(response: BaseResponse<List<Contact>>, query : String){
        // A 200 re-enables paging and passes the data to updateContacts with the current page. A
        // 404 turns paging off. Any other code only updates the empty view.
        when(response.errCode){
            200 -> {
                val refs = response.data
                if (refs != null) {
                    adapter.loadDisabled = false
                    adapter.updateContacts(refs, adapter.page)
                }else{
                    adapter.loadDisabled = false
                }
            }
            404 -> {
                adapter.loadDisabled = true
                // Example: a search for "bob" that returns 404 on page 1 clears the list and shows
                // the escaped query in bold. A 404 on page 3 only stops further loading.
                if(query.isNotEmpty() && adapter.page == 1){
                    adapter.contacts.clear()
                    adapter.notifyDataSetChanged()
                    val s = "No records found for <b>${TextUtils.htmlEncode(query)}.</b>"
                    // The flag-taking fromHtml exists from API 24; older versions use the
                    // one-argument form.
                    if(Build.VERSION.SDK_INT>=24){
                        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text = Html.fromHtml(s, Html.FROM_HTML_MODE_LEGACY)
                    } else{
                        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text = Html.fromHtml(s)
                    }
                }else if(adapter.page == 1){
                    view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.text = "No records found."
                }
            }
        }
        // Visibility follows only whether adapter.contacts is empty, whatever the response code
        // was.
        view?.findViewById<TextView>(ViewIds.Id.tvEmptyView)?.visibility = if(adapter.contacts.isNotEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * An instance method, so it is called on an existing fragment. It returns a new fragment whose
     * arguments hold the flag that setupRecyclerView reads.
     */
    fun newInstance(actions : Boolean) =
            ContactListFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(actionsArgKey, actions)
                }
            }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
