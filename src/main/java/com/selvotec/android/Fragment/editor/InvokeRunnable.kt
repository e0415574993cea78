/*
 * Wraps a Kotlin lambda as a Runnable whose run calls it.
 */
package com.selvotec.android.Fragment.editor

class InvokeRunnable(private val callback: () -> Unit) : Runnable {
    override fun run() {
      callback()
    }
}
