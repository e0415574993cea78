// A small stand-in for the FragNav library (com.ncapdevi:frag-nav), not the library itself:
// written for this app from its own calls, because no registry serves FragNav.
package com.ncapdevi.fragnav

/** Called by a tab history strategy when going back has to change the tab. */
interface FragNavSwitchController {
    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions?)
}
