/*
 * Lets the user search people across three tabs: suggested contacts, followers and following. The
 * pager adapter creates or reattaches each tab's fragment and stores it in a lateinit field. The
 * search view in the options menu then sends every query to all three fragments. The search opens
 * already expanded, and collapsing it finishes the activity.
 */
package com.selvotec.android.Activity.NewsFeed

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.selvotec.android.Activity.NewsFeed.UserListActivity.UserListMode
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Feed.UserListFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.contacts.ContactsFragment
import com.selvotec.android.utils.SearchObservables
import kotlinx.android.synthetic.main.activity_search_people.*

class SearchPeopleActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_people)
        setupToolbar()
        setTitle("")

        viewpagerSearchPeople.adapter = SearchPeoplePagerAdapter(supportFragmentManager)
        // setupWithViewPager builds the tabs from the adapter's getPageTitle values.
        tabsSearchPeople.setupWithViewPager(viewpagerSearchPeople)
        // A limit of 3 keeps all three tabs alive, so the fragment fields filled in instantiateItem stay
        // set while the search query is sent to them.
        viewpagerSearchPeople.offscreenPageLimit = 3
    }

    // These fields are set outside onCreate: searchView in onCreateOptionsMenu and the fragments
    // by the pager adapter. Reading any of them before then throws
    // UninitializedPropertyAccessException.
    lateinit var searchView: SearchView
    lateinit var sugesstedPeopleFragment: ContactsFragment
    lateinit var followingsFragment: UserListFragment
    lateinit var followersFragment: UserListFragment

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_people, menu)

        val searchMenuItem = menu.findItem(R.id.action_search)
        // The search is expanded before the expand listener is attached, so that listener plays no
        // part in this first expansion.
        searchMenuItem.expandActionView()

        searchView = searchMenuItem.actionView as SearchView
        searchView.queryHint = "Search"
        searchView.clearFocus()

        // search_plate is the field's background view inside the AppCompat SearchView.
        // findViewById may return null, hence the ?.
        val plate = searchView.findViewById<View>(R.id.search_plate) // search plate
        plate?.setBackgroundColor(ContextCompat.getColor(this@SearchPeopleActivity, android.R.color.transparent))

        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                return false
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                // Collapsing the search finishes the activity instead of leaving a toolbar without
                // search.
                finish()
                return false
            }
        })

        // Each query goes to all three fragments, so each lateinit field must already be set by
        // instantiateItem, or this throws when a query arrives.
        SearchObservables.observeSearchView(searchView).subscribe { query ->
            sugesstedPeopleFragment.filterSuggestions(query)
            followersFragment.search(query)
            followingsFragment.search(query)
        }

        return super.onCreateOptionsMenu(menu)
    }

    inner class SearchPeoplePagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
        override fun getItem(i: Int): Fragment {
            // The id is read from encrypted preferences on each getItem call. Both user lists are
            // built for this stored user id.
            val userId = AppPreferences.getEncryptedString(this@SearchPeopleActivity, "user_id")
            // Positions must stay in step with getCount and getPageTitle: 0 is suggested, 1 is
            // followers, 2 is following.
            return when (i) {
                0 -> {
                    sugesstedPeopleFragment = ContactsFragment()
                    sugesstedPeopleFragment
                }
                1 -> {
                    followersFragment = UserListFragment.FACTORY.newInstance(UserListMode.MODE_FOLLOWERS, targetUserId = userId)
                    followersFragment
                }
                2 -> {
                    followingsFragment = UserListFragment.FACTORY.newInstance(UserListMode.MODE_FOLLOWING, targetUserId = userId)
                    followingsFragment
                }
                else -> throw IllegalArgumentException("Currently only 3 item supported.")
            }
        }

        /**
         * FragmentPagerAdapter calls getItem only when no fragment exists yet for the position. A
         * fragment the FragmentManager restores comes back here instead, so the fields are
         * reassigned from the returned instance to keep queries going to the live fragments.
         */
        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position)
            when (position) {
                0 -> sugesstedPeopleFragment = fragment as ContactsFragment
                1 -> followersFragment = fragment as UserListFragment
                2 -> followingsFragment = fragment as UserListFragment
            }
            return fragment
        }

        /**
         * Raising the count needs a new getItem branch, a title and a field, or getItem throws for
         * the new position.
         */
        override fun getCount(): Int = 3
        override fun getPageTitle(position: Int): CharSequence = when (position) {
            0 -> "Suggested"
            1 -> "Followers"
            2 -> "Following"
            else -> ""
        }

    }

    companion object
}
