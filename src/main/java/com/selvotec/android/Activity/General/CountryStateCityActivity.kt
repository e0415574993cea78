/*
 * Lets the user pick a country, state or city from a list fetched from the server, and returns the
 * choice to the caller. createIntent packs the LocationType and an optional id extra. onCreate
 * reads the type back and calls the matching loader, which fetches off the main thread and passes
 * the response to showResults. showResults builds the ListViewAdapter that the search box filters,
 * and tapping a row ends the screen with RESULT_OK, carrying that row's name and id.
 */
package com.selvotec.android.Activity.General

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import com.selvotec.android.Adapter.ListViewAdapter
import com.selvotec.android.Model.BaseResponse
import com.selvotec.android.Model.IDNameResponse
import com.selvotec.android.R
import com.selvotec.android.api.ApiUtils
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.subscribeWithResponse
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Locale

class CountryStateCityActivity : BaseActivity() {

    enum class LocationType {
        COUNTRY, STATE, CITY
    }

    private var searchView: SearchView? = null
    private var backButton: ImageView? = null
    lateinit var list: ListView
    var adapter: ListViewAdapter? = null
        private set
    var items: List<IDNameResponse>? = null
        private set

    /**
     * Set once in onCreate before any row can be tapped; the click listener reads it to choose the
     * result key.
     */
    private lateinit var type: LocationType

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_searchcountry)
        bindViews()
        setListeners()
        // The type extra is required, and createIntent always writes it; if it is missing, casting
        // the null to the non-null LocationType fails.
        type = intent?.extras?.getSerializable(TYPE) as LocationType
        when (type) {
            LocationType.COUNTRY -> loadCountries()
            LocationType.STATE -> loadStates()
            LocationType.CITY -> loadCities()
        }
    }

    private fun bindViews() {
        searchView = findViewById<View>(R.id.searchview) as SearchView
        backButton = findViewById<View>(R.id.imgBack) as ImageView
        list = findViewById<View>(R.id.listview) as ListView
        // Moves the search icon to the end of its container
        (searchView!!.findViewById<View>(R.id.search_mag_icon) as ImageView).apply {
            val group = parent as ViewGroup
            // A view that still has a parent cannot be added again, so it is detached first;
            // addView with no index then appends it as the last child.
            group.removeView(this)
            group.addView(this)
        }
    }

    private fun setListeners() {
        list.setOnItemClickListener { parent, _, position, _ ->
            val item = parent.adapter.getItem(position) as IDNameResponse
            val intent = Intent()
            // The name goes under a key chosen by type, while the id always goes under "id".
            intent.putExtra(
                when (type) {
                    LocationType.COUNTRY -> "country"
                    LocationType.STATE -> "state_id"
                    LocationType.CITY -> "city"
                }, item.name
            )
            intent.putExtra("id", item.id)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        backButton!!.setOnClickListener { finish() }

        searchView!!.queryHint = "Search"

        searchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {

                val filterText = query.toLowerCase(Locale.getDefault())
                // Until showResults has stored a non-empty list there is nothing to filter, and
                // adapter may still be null.
                if (!items.isNullOrEmpty()) {
                    adapter?.filter?.filter(filterText)
                }
                // Returning false keeps the SearchView's default handling of the submit.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {

                // Filtering also runs on every keystroke, with the text lowercased by the device
                // locale just as on submit.
                val filterText = newText.toLowerCase(Locale.getDefault())
                if (!items.isNullOrEmpty()) {
                    adapter?.filter?.filter(filterText)
                }
                return false
            }
        })
    }

    private fun loadCountries() {
        // A progress indicator shows on subscribe and hides on either success or error; the
        // subscription is handed to addDisposable.
        addDisposable(
            ApiUtils.getApiService().getCountries()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
                .subscribeWithResponse { response -> showResults(response) }
        )
    }

    private fun loadStates() {
        // Expects the id passed through createIntent's extra pair under "country_id"; if it is
        // absent, 0 is sent.
        val countryId = intent.getIntExtra("country_id", 0)
        addDisposable(
            ApiUtils.getApiService().getStates(countryId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
                .subscribeWithResponse { response -> showResults(response) }
        )
    }

    private fun loadCities() {
        // The same holds for "state_id" here; for example, createIntent(ctx, CITY, "state_id" to
        // 12) makes this request the cities of state 12.
        val stateId = intent.getIntExtra("state_id", 0)
        addDisposable(
            ApiUtils.getApiService(this).getCities(stateId)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { showProgress() }
                .doOnError { hideProgress2() }
                .doOnSuccess { hideProgress2() }
                .subscribeWithResponse { response -> showResults(response) }
        )
    }

    private fun showResults(response: BaseResponse<List<IDNameResponse>>) {
        // Only errCode 200 counts as success; any other code shows errMsg in a snackbar and leaves
        // the current list as it is.
        if (response.errCode == 200) {
            items = response.data
            // A null data list gives an empty adapter; toMutableList gives the adapter its own
            // copy, separate from items.
            adapter = ListViewAdapter(this, (items ?: listOf()).toMutableList())
            list.adapter = adapter
        } else {
            showIndefiniteSnackbar(response.errMsg)
        }
    }

    companion object {
        private const val TYPE = "type"

        /**
         * When extra is given, it is written as an Int extra under its first value; the loaders
         * read "country_id" or "state_id" from it.
         */
        fun createIntent(context: Context, type: LocationType, extra: Pair<String, Int>? = null): Intent {
            val intent = Intent(context, CountryStateCityActivity::class.java)
            val bundle = Bundle()
            intent.putExtra(TYPE, type)
            if (extra != null) {
                intent.putExtra(extra.first, extra.second)
            }
            intent.putExtras(bundle)
            return intent
        }
    }
}
