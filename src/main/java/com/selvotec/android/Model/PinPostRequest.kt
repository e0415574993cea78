/*
 * Carries a post_id, a keyword_id and an Int pin, each of which may be null.
 */
package com.selvotec.android.Model

data class PinPostRequest(val post_id:String?, val keyword_id:String?, val pin:Int?)
