/*
 * Each create() call returns a new ListDataSource over the same list.
 */
package com.selvotec.android.paging

import androidx.paging.DataSource

class ListDataSourceFactory<T>(private val item: List<T>) : DataSource.Factory<Int, T>() {
    override fun create(): DataSource<Int, T> {
        return ListDataSource(item)
    }
}
