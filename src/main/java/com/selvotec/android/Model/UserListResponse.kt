/*
 * Pairs a mutable user list with total_pages, whose setter is private.
 */
package com.selvotec.android.Model

import java.util.ArrayList

class UserListResponse {
    var total_pages = 0
        private set
    val list: MutableList<UserDataModel> = ArrayList()
}
