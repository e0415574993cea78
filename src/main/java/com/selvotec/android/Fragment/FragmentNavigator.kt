/*
 * Contract for displaying a given Fragment; how it is shown is left to the implementer.
 */
package com.selvotec.android.fragment

import androidx.fragment.app.Fragment

interface FragmentNavigator {
    fun showFragment(fragment: Fragment)
}
