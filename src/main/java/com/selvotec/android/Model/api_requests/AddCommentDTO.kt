/*
 * Request body that carries a user id, a post id and the comment text.
 */
package com.selvotec.android.Model.api_requests

data class AddCommentDTO(
    val user_id:String,
    val post_id:String,
    val comments:String
)
