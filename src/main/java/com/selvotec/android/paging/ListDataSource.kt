/*
 * Serves a fixed in-memory list to Paging as one single page.
 */
package com.selvotec.android.paging

import androidx.paging.PageKeyedDataSource

class ListDataSource<T>(private val item: List<T>) : PageKeyedDataSource<Int, T>() {

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, T>) {
        // Null previous and next keys tell Paging there are no neighbouring pages, so it stops
        // asking for more.
        callback.onResult(item, null, null)
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        // No more pages to load
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, T>) {
        // No previous pages to load
    }
}
