package com.selvotec.android.paging

/**
 * Page size of the paged lists, the same as ApiPagingSource.pageSize.
 */
object PageConfig {
    val pageSize: Int
        get() = ApiPagingSource.pageSize
}
