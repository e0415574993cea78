/*
 * Shows a searchable list of cities for the state id passed in the launching intent and returns
 * the chosen city to the caller. onCreate starts the network request first and then binds the
 * views. The response arrives on the main thread after onCreate has returned, so the lateinit list
 * is already bound when the adapter is attached. Typing in the SearchView lowercases the text and
 * passes it to the adapter's filter. A tap sets an OK result carrying the city's name and id, then
 * finishes.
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

class Activity_searchcity : BaseActivity() {

    private lateinit var searchView: SearchView
    private lateinit var backButton: ImageView
    lateinit var list: ListView
    var adapter: ListViewAdapter? = null
    /**
     * Stays null until a response with errCode 200 arrives; filterList checks it to skip filtering
     * before any data exists.
     */
    var cities: List<IDNameResponse>? = null
    /**
     * Holds the "state_id" intent extra, or 0 when that extra is absent.
     */
    private var stateId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchcountry)

        // This runs before initViews, which works only because the success callback is posted to
        // the main thread and cannot run until onCreate has finished.
        loadCities()
        initViews()
        setupClickListeners()
    }

    private fun initViews() {
        searchView = findViewById(R.id.searchview)
        applyOutlineStyle()
        backButton = findViewById(R.id.imgBack)
        list = findViewById(R.id.listview)
    }

    // Moves the search icon to the end of its parent layout.
    private fun applyOutlineStyle() {
        val searchIcon = searchView.findViewById<ImageView>(R.id.search_mag_icon)
        val parent = searchIcon.parent as ViewGroup
        parent.removeView(searchIcon)
        parent.addView(searchIcon)
    }

    private fun setupClickListeners() {
        backButton.setOnClickListener { finish() }

        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                filterList(query)
                // Returning false leaves SearchView's own default handling in place for submit and
                // change events.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                filterList(newText)
                return false
            }
        })

        list.onItemClickListener = AdapterView.OnItemClickListener { parent, _, position, _ ->
            val city = parent.adapter.getItem(position) as IDNameResponse
            val intent = Intent().apply {
                putExtra("city", city.name)
                putExtra("id", city.id)
            }
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    fun loadCities() {
        stateId = intent.getIntExtra("state_id", 0)

        // Registering the subscription with addDisposable hands it to BaseActivity to track.
        addDisposable(
            ApiUtils.getApiService(this)
                .getCities(stateId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
                .subscribeWithResponse { response ->
                    if (response.errCode == 200) {
                        cities = response.data
                        // A fresh adapter is built from a mutable copy of the list each time a
                        // successful response arrives.
                        adapter = ListViewAdapter(this, (cities ?: emptyList()).toMutableList())
                        list.adapter = adapter
                    } else {
                        // Any errCode other than 200 leaves cities and the list unchanged and
                        // shows errMsg in a snackbar.
                        showIndefiniteSnackbar(response.errMsg)
                    }
                }
        )
    }

    private fun filterList(query: String) {
        // Filtering does nothing while cities is null or empty, for example before the response
        // arrives.
        cities?.takeIf { it.isNotEmpty() }?.let {
            adapter?.filter?.filter(query.lowercase(Locale.getDefault()))
        }
    }
}
