/*
 * Declares a single no-argument refresh hook for implementing classes.
 */
package com.selvotec.android.Fragment.Feed

interface Refreshable{
   fun refresh()
}
