/*
 * Matches a comment whose id equals the given commentId; removeComment passes it to removeIf to
 * drop replies by id.
 */
package com.selvotec.android.Adapter

import com.selvotec.android.Model.NewsFeedComments

import java.util.function.Predicate

internal class CommentIdPredicate(private val commentId: String) : Predicate<NewsFeedComments> {
    override fun test(comments: NewsFeedComments): Boolean {
        return comments.id == commentId
    }
}
