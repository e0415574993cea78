/*
 * Builds a four-tab trending and search screen. onCreate sets the layout and toolbar, then
 * setupViewPager creates the four page fragments and binds them to the pager and tab strip.
 * onCreateOptionsMenu opens the search field at once and sends each query it emits to the People,
 * Hashtag and Post pages, but not to the Trending grid. The pager adapter writes the fragments the
 * FragmentManager actually attaches back into the lateinit fields, so queries reach the live
 * instances. Collapsing the search field closes the activity.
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
import com.selvotec.android.Constants.AppPreferences
import com.selvotec.android.Fragment.Feed.TrendingPostsFragment
import com.selvotec.android.Fragment.Feed.UserListFragment
import com.selvotec.android.Fragment.Feed.UserSearchFragment
import com.selvotec.android.Activity.General.TrendingGridFragment
import com.selvotec.android.R
import com.selvotec.android.base.BaseActivity
import com.selvotec.android.utils.SearchObservables
import kotlinx.android.synthetic.main.activity_search_people.*

class TrendingActivity : BaseActivity() {
   lateinit var searchView: SearchView
   lateinit var topTrendingFragment: TrendingGridFragment
   lateinit var peopleSearchFragment: UserListFragment
   lateinit var searchPostFragment: TrendingPostsFragment
   lateinit var searchKeywordFragment: UserSearchFragment

   companion object {}

   override fun onCreate(savedInstanceState: Bundle?) {
      super.onCreate(savedInstanceState)
      setContentView(R.layout.activity_search_people)
      setupToolbar()
      title = ""
      setupViewPager()
   }

   private fun setupViewPager() {
      // The same stored user id goes to both the people list and the keyword search fragment.
      val userId = AppPreferences.getEncryptedString(this, "user_id")
      topTrendingFragment = TrendingGridFragment()
      peopleSearchFragment =
         UserListFragment.FACTORY.newInstance(UserListActivity.UserListMode.MODE_TRENDING_PEOPLE, targetUserId = userId)
      searchPostFragment = TrendingPostsFragment()
      searchKeywordFragment = UserSearchFragment.newInstance(userId)
      // The adapter's getItem reads the lateinit fields, so all four must be assigned before the
      // adapter is set.
      viewpagerSearchPeople.adapter = TrendingPagerAdapter(supportFragmentManager)
      tabsSearchPeople.setupWithViewPager(viewpagerSearchPeople)
      // With four pages, a limit of 4 keeps every page created, so search calls reach fragments
      // even while they are off screen.
      viewpagerSearchPeople.offscreenPageLimit = 4
   }

   override fun onCreateOptionsMenu(menu: Menu): Boolean {
      menuInflater.inflate(R.menu.menu_search_people, menu)
      val myActionMenuItem = menu.findItem(R.id.action_search)
      // Expanding the action view here shows the search field as soon as the menu is built.
      myActionMenuItem.expandActionView()
      searchView = myActionMenuItem.actionView as SearchView
      searchView.queryHint = "Search"
      // The lookup can return null, hence the safe call; a transparent colour removes the plate's
      // background.
      searchView.findViewById<View>(R.id.search_plate)
         ?.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent))
      // The listener is attached after expandActionView, so onMenuItemActionExpand returning false
      // does not undo the first expansion.
      myActionMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
         override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
            return false
         }

         override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
            // Collapsing the search field, for example with the back arrow, closes the whole
            // screen, and returning false stops the collapse itself.
            finish()
            return false
         }

      })
      // Each emitted query string is sent to three fragments; the subscription is registered with
      // the base activity's disposables.
      addDisposable(SearchObservables.observeSearchView(searchView)
         .subscribe { s ->
            peopleSearchFragment.search(s)
            searchPostFragment.search(s)
            searchKeywordFragment.search(s)
         })
      return super.onCreateOptionsMenu(menu)
   }

   inner class TrendingPagerAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {
      /**
       * Positions match getPageTitle: 0 Trending grid, 1 People, 2 Hashtag (the keyword search
       * fragment), 3 Post.
       */
      override fun getItem(position: Int): Fragment {
         return when (position) {
            0 -> topTrendingFragment
            1 -> peopleSearchFragment
            2 -> searchKeywordFragment
            3 -> searchPostFragment
            else -> throw IllegalArgumentException("Currently only 4 item supported.")
         }
      }

      override fun instantiateItem(container: ViewGroup, position: Int): Any {
         // When the manager already holds a fragment for this position, for example after
         // recreation, FragmentPagerAdapter returns it without calling getItem. Reassigning the
         // field keeps later search calls aimed at that attached instance.
         val fragment = super.instantiateItem(container, position)
         when (position) {
            0 -> topTrendingFragment = fragment as TrendingGridFragment
            1 -> peopleSearchFragment = fragment as UserListFragment
            2 -> searchKeywordFragment = fragment as UserSearchFragment
            3 -> searchPostFragment = fragment as TrendingPostsFragment
         }
         return fragment
      }

      /**
       * Must stay in step with the branches in getItem; a larger count would reach its exception.
       */
      override fun getCount() = 4

      override fun getPageTitle(position: Int): CharSequence? {
         return when (position) {
            0 -> "Trending"
            1 -> "People"
            2 -> "Hashtag"
            3 -> "Post"
            else -> ""
         }
      }
   }
}
