package com.selvotec.android.commons.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.h
import androidx.fragment.app.n

class FragmentTabAdapter(private var fragManager: h) : n(fragManager) {

    private val fragList: ArrayList<Fragment> = ArrayList()
    private val fragTitleList: ArrayList<String> = ArrayList()

    override fun a(position: Int): Fragment {
        return fragList[position]
    }

    /**
     * Returning POSITION_NONE makes the pager treat every page as changed and rebuild its
     * fragments on each data set refresh.
     */
    override fun a(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun b(): Int {
        return fragList.size
    }

    /**
     * Fragments and titles are kept in step by index, so they must always be added together
     * through this method.
     */
    fun addFragment(fragment: Fragment, title: String) {
        fragList.add(fragment)
        fragTitleList.add(title)
    }

    override fun c(position: Int): CharSequence? {
        return fragTitleList[position]
    }
}
