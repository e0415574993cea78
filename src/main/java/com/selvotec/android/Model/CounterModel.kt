/*
 * Holds a count paired with an event name and a post id.
 */
package com.selvotec.android.Model

data class CounterModel(val count: Long, val event: String, val post_id:String)
