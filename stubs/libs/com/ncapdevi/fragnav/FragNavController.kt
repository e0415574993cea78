// A small stand-in for the FragNav library (com.ncapdevi:frag-nav), not the library itself:
// written for this app from its own calls, because no registry serves FragNav.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ncapdevi.fragnav.tabhistory.CurrentTabStrategy
import com.ncapdevi.fragnav.tabhistory.NavigationStrategy

/**
 * Keeps one stack of fragments per bottom tab in one container of [fragmentManager]. The top
 * fragment of the current tab is the one shown; the others stay in the manager, hidden or
 * detached according to [fragmentHideStrategy].
 */
class FragNavController(private val fragmentManager: FragmentManager, private val containerId: Int) {

    interface RootFragmentListener {
        val numberOfRootFragments: Int
        fun getRootFragment(index: Int): Fragment
    }

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)
        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType)
    }

    /**
     * REPLACE is declared as in FragNav, but nothing in this stub ever reports it, because the
     * stub has no replaceFragment, unlike FragNav, which replaces the current tab's top fragment
     * and reports REPLACE.
     */
    enum class TransactionType { PUSH, POP, REPLACE }

    var rootFragmentListener: RootFragmentListener? = null
    var transactionListener: TransactionListener? = null
    /** Create and add every tab's root fragment at initialize, instead of on first switch. */
    var createEager = false
    var defaultTransactionOptions: FragNavTransactionOptions? = null
    /** One of [DETACH], [HIDE], [DETACH_ON_NAVIGATE_HIDE_ON_SWITCH], [REMOVE]. */
    var fragmentHideStrategy = DETACH
    var navigationStrategy: NavigationStrategy = CurrentTabStrategy()

    /** Fragment tags per tab, bottom first. */
    private val stacks = ArrayList<ArrayList<String>>()
    private val fragments = HashMap<String, Fragment>()
    private var tagCount = 0

    var currentStackIndex = NO_TAB
        private set

    val currentFrag: Fragment?
        get() = stacks.getOrNull(currentStackIndex)?.lastOrNull()?.let { fragmentFor(it) }

    val currentStack: List<Fragment>?
        get() = stacks.getOrNull(currentStackIndex)?.mapNotNull { fragmentFor(it) }

    val isRootFragment: Boolean
        get() = (stacks.getOrNull(currentStackIndex)?.size ?: 0) <= 1

    fun initialize(index: Int, savedInstanceState: Bundle?) {
        val count = rootFragmentListener?.numberOfRootFragments
            ?: throw IllegalStateException("A RootFragmentListener is needed before initialize")
        stacks.clear()
        fragments.clear()
        repeat(count) { stacks.add(ArrayList()) }
        if (savedInstanceState != null && restore(savedInstanceState)) return

        currentStackIndex = index
        val transaction = beginTransaction()
        if (createEager) {
            for (tab in 0 until count) {
                val tag = addRoot(transaction, tab)
                if (tab != index) conceal(transaction, fragmentFor(tag)!!, onSwitch = true)
            }
        } else {
            addRoot(transaction, index)
        }
        commit(transaction, defaultTransactionOptions)
        navigationStrategy.onSwitchTab(index)
        transactionListener?.onTabTransaction(currentFrag, index)
    }

    @JvmOverloads
    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions? = null) {
        // An unknown tab index throws IllegalArgumentException in this stub, whereas FragNav
        // throws IndexOutOfBoundsException for a tab that was not initialized.
        require(index in stacks.indices) { "Unknown tab index $index" }
        if (index == currentStackIndex) return
        val options = transactionOptions ?: defaultTransactionOptions
        val transaction = beginTransaction()
        currentFrag?.let { conceal(transaction, it, onSwitch = true) }
        currentStackIndex = index
        val top = stacks[index].lastOrNull()
        if (top == null) addRoot(transaction, index) else reveal(transaction, top)
        commit(transaction, options)
        navigationStrategy.onSwitchTab(index)
        transactionListener?.onTabTransaction(currentFrag, index)
    }

    @JvmOverloads
    fun pushFragment(fragment: Fragment, transactionOptions: FragNavTransactionOptions? = null) {
        val options = transactionOptions ?: defaultTransactionOptions
        val transaction = beginTransaction()
        currentFrag?.let { conceal(transaction, it, onSwitch = false) }
        val tag = newTag(currentStackIndex)
        transaction.add(containerId, fragment, tag)
        fragments[tag] = fragment
        stacks[currentStackIndex].add(tag)
        commit(transaction, options)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

    /**
     * Removes the top fragment of the current tab. At the tab's root the navigation strategy
     * decides; returns false when nothing was popped and no other tab was shown.
     */
    @JvmOverloads
    fun popFragment(transactionOptions: FragNavTransactionOptions? = null): Boolean {
        val options = transactionOptions ?: defaultTransactionOptions
        val stack = stacks.getOrNull(currentStackIndex) ?: return false
        if (stack.size <= 1) return navigationStrategy.popAtRoot(currentStackIndex, options)
        val transaction = beginTransaction()
        val tag = stack.removeAt(stack.size - 1)
        fragmentFor(tag)?.let { transaction.remove(it) }
        fragments.remove(tag)
        reveal(transaction, stack.last())
        commit(transaction, options)
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
        return true
    }

    /** Pops the current tab down to its root fragment. */
    @JvmOverloads
    fun clearStack(transactionOptions: FragNavTransactionOptions? = null) {
        val stack = stacks.getOrNull(currentStackIndex) ?: return
        if (stack.size <= 1) return
        val options = transactionOptions ?: defaultTransactionOptions
        val transaction = beginTransaction()
        while (stack.size > 1) {
            val tag = stack.removeAt(stack.size - 1)
            fragmentFor(tag)?.let { transaction.remove(it) }
            fragments.remove(tag)
        }
        reveal(transaction, stack.last())
        commit(transaction, options)
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CURRENT, currentStackIndex)
        outState.putInt(KEY_TAG_COUNT, tagCount)
        stacks.forEachIndexed { tab, stack -> outState.putStringArrayList(KEY_STACK + tab, stack) }
        navigationStrategy.save(outState)
    }

    private fun restore(state: Bundle): Boolean {
        if (!state.containsKey(KEY_CURRENT)) return false
        currentStackIndex = state.getInt(KEY_CURRENT)
        tagCount = state.getInt(KEY_TAG_COUNT)
        for (tab in stacks.indices) {
            state.getStringArrayList(KEY_STACK + tab)?.let { tags ->
                // the fragment manager restored the fragments themselves under these tags
                tags.filter { fragmentManager.findFragmentByTag(it) != null }.forEach { stacks[tab].add(it) }
            }
        }
        navigationStrategy.restore(state)
        if (currentFrag == null) {
            val transaction = beginTransaction()
            addRoot(transaction, currentStackIndex)
            commit(transaction, defaultTransactionOptions)
        }
        transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
        return true
    }

    private fun addRoot(transaction: FragmentTransaction, tab: Int): String {
        val fragment = rootFragmentListener!!.getRootFragment(tab)
        val tag = newTag(tab)
        transaction.add(containerId, fragment, tag)
        fragments[tag] = fragment
        stacks[tab].add(tag)
        return tag
    }

    private fun newTag(tab: Int): String = "fragnav_${tab}_${tagCount++}"

    private fun fragmentFor(tag: String): Fragment? = fragments[tag] ?: fragmentManager.findFragmentByTag(tag)

    /** Takes a fragment off screen: on a tab switch or on a push above it. */
    private fun conceal(transaction: FragmentTransaction, fragment: Fragment, onSwitch: Boolean) {
        when (fragmentHideStrategy) {
            HIDE -> transaction.hide(fragment)
            DETACH_ON_NAVIGATE_HIDE_ON_SWITCH -> if (onSwitch) transaction.hide(fragment) else transaction.detach(fragment)
            REMOVE -> transaction.remove(fragment)
            else -> transaction.detach(fragment)
        }
    }

    private fun reveal(transaction: FragmentTransaction, tag: String) {
        val fragment = fragmentFor(tag) ?: return
        if (!fragment.isAdded && fragmentManager.findFragmentByTag(tag) == null) {
            // removed under the REMOVE strategy: add it again
            transaction.add(containerId, fragment, tag)
        } else if (fragment.isDetached) {
            transaction.attach(fragment)
        }
        // a fragment hidden and detached in turn needs both undone
        transaction.show(fragment)
    }

    private fun beginTransaction(): FragmentTransaction = fragmentManager.beginTransaction()

    private fun commit(transaction: FragmentTransaction, options: FragNavTransactionOptions?) {
        if (options?.allowStateLoss == true) transaction.commitAllowingStateLoss() else transaction.commit()
        if (!fragmentManager.isStateSaved || options?.allowStateLoss == true) {
            fragmentManager.executePendingTransactions()
        }
    }

    companion object {
        const val NO_TAB = -1
        const val DETACH = 0
        const val HIDE = 1
        const val DETACH_ON_NAVIGATE_HIDE_ON_SWITCH = 2
        const val REMOVE = 3

        private const val KEY_CURRENT = "fragnav_current_tab"
        private const val KEY_TAG_COUNT = "fragnav_tag_count"
        private const val KEY_STACK = "fragnav_stack_"
    }
}
