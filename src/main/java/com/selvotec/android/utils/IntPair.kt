/*
 * Holds two integers, exposed only through getFirst and getSecond.
 */
package com.selvotec.android.utils

class IntPair( private val first : Int,  private val second :Int) {

    public fun getFirst(): Int {
        return first
    }

    public fun getSecond() : Int {
        return second
    }
}
