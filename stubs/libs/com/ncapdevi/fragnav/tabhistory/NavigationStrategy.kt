// A small stand-in for the FragNav library (com.ncapdevi:frag-nav), not the library itself:
// written for this app from its own calls, because no registry serves FragNav.
package com.ncapdevi.fragnav.tabhistory

import android.os.Bundle
import com.ncapdevi.fragnav.FragNavSwitchController
import com.ncapdevi.fragnav.FragNavTransactionOptions

/** How back navigation behaves once the current tab's stack is at its root. */
abstract class NavigationStrategy {

    /** A tab became current. */
    internal open fun onSwitchTab(index: Int) {}

    /**
     * Back at the root of tab [current]: returns true when the strategy moved somewhere else
     * (another tab), false when there is nowhere to go.
     */
    internal open fun popAtRoot(current: Int, options: FragNavTransactionOptions?): Boolean = false

    internal open fun save(bundle: Bundle) {}

    internal open fun restore(bundle: Bundle) {}
}

/** Back stays within the current tab. */
class CurrentTabStrategy : NavigationStrategy()

/**
 * Keeps the tabs in the order they were last visited, each once; back at a tab root goes to the
 * tab visited before it, through [switchController] so the caller can keep its own UI in step.
 */
class UniqueTabHistoryStrategy(private val switchController: FragNavSwitchController) : NavigationStrategy() {

    private val history = ArrayList<Int>()

    override fun onSwitchTab(index: Int) {
        history.remove(index)
        history.add(index)
    }

    override fun popAtRoot(current: Int, options: FragNavTransactionOptions?): Boolean {
        history.remove(current)
        if (history.isEmpty()) {
            history.add(current)
            return false
        }
        switchController.switchTab(history.last(), options)
        return true
    }

    override fun save(bundle: Bundle) {
        bundle.putIntegerArrayList(KEY_HISTORY, history)
    }

    override fun restore(bundle: Bundle) {
        history.clear()
        bundle.getIntegerArrayList(KEY_HISTORY)?.let { history.addAll(it) }
    }

    private companion object {
        const val KEY_HISTORY = "fragnav_tab_history"
    }
}
