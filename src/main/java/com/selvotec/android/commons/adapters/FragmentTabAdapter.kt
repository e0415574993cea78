/*
 * Serves a ViewPager from two parallel lists of fragments and titles. addFragment fills both lists
 * in tab order, so index i in each refers to the same tab when the pager asks for a page or its
 * title.
 */
package com.selvotec.android.commons.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragmentTabAdapter(private var fragManager: FragmentManager) : FragmentPagerAdapter(fragManager) {

    private val fragList: ArrayList<Fragment> = ArrayList()
    private val fragTitleList: ArrayList<String> = ArrayList()

    override fun getItem(position: Int): Fragment {
        return fragList[position]
    }

    /**
     * Returning POSITION_NONE marks every page as changed, so notifyDataSetChanged makes the pager
     * rebuild its pages rather than keep the old ones.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun getCount(): Int {
        return fragList.size
    }

    fun addFragment(fragment: Fragment, title: String) {
        fragList.add(fragment)
        fragTitleList.add(title)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return fragTitleList[position]
    }
}
