/*
 * Holds a validation reply: a message plus a four-value Data payload.
 */
package com.selvotec.android.Model

data class ValidatePostModel(
  val data : Data,
  val message : String
) {
    data class Data(val is_validate:Int,val value:Int,val method_type:String,val post_limit:Int)
}
