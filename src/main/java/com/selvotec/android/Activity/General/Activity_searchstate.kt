/*
 * Shows a searchable list of states for the country id passed in the launching intent and returns
 * the chosen state to the caller. onCreate starts the request in loadStates before binding the
 * views. This order works because results are delivered through the main-thread scheduler after
 * onCreate has returned. Query text is lowercased and passed to the adapter's filter only once
 * states holds data. Tapping a row sets an OK result with the state's name and id, then finishes.
 */
package com.selvotec.android.Activity.General

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import com.selvotec.android.Adapter.ListViewAdapter
import com.selvotec.android.Model.IDNameResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import java.util.Locale

class Activity_searchstate : BaseActivity() {

    private lateinit var searchView: SearchView
    private lateinit var backButton: ImageView
    lateinit var list: ListView
    var adapter: ListViewAdapter? = null
    /**
     * Stays null until a response with errCode 200 arrives, so the query listeners skip filtering
     * until then.
     */
    private var states: List<IDNameResponse>? = null
    /**
     * Holds the "country_id" intent extra, or 0 when that extra is absent.
     */
    private var countryId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchcountry)

        loadStates()
        initViews()
        setupClickListeners()
    }

    private fun initViews() {
        searchView = findViewById(R.id.searchview)
        applyOutlineStyle()
        backButton = findViewById(R.id.imgBack)
        list = findViewById(R.id.listview)
    }

    /**
     * Removing the search icon and adding it again makes it the last child of its parent, so it is
     * drawn after the other children in that layout.
     */
    private fun applyOutlineStyle() {
        val searchIcon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
        val parent = searchIcon.parent as ViewGroup
        parent.removeView(searchIcon) // move to end
        parent.addView(searchIcon)
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener {
            finish()
        }

        searchView.queryHint = "Search"

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // The query is filtered only when states is non-null and non-empty; returning
                // false keeps SearchView's default handling.
                if (states?.isNotEmpty() == true) {
                    adapter?.filter?.filter(query.lowercase(Locale.getDefault()))
                }
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                if (states?.isNotEmpty() == true) {
                    adapter?.filter?.filter(newText.lowercase(Locale.getDefault()))
                }
                return false
            }
        })

        list.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val state = parent.adapter.getItem(position) as IDNameResponse
            val intent = Intent().apply {
                // The state's name goes under the "state_id" key and its numeric id under "id".
                putExtra("state_id", state.name)
                putExtra("id", state.id)
            }
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    fun loadStates() {
        countryId = intent.getIntExtra("country_id", 0)

        addDisposable(
            ApiUtils.getApiService()
                .getStates(countryId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
                .subscribeWithResponse { response ->
                    if (response.errCode == 200) {
                        states = response.data
                        // Each successful response replaces the adapter with one built from a
                        // mutable copy of the returned states.
                        adapter = ListViewAdapter(this, (states ?: emptyList()).toMutableList())
                        list.adapter = adapter
                    } else {
                        // A non-200 errCode keeps the previous states and adapter and shows errMsg
                        // in a snackbar.
                        showIndefiniteSnackbar(response.errMsg)
                    }
                }
        )
    }
}
