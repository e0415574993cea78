/*
 * Builds two tables, each indexed by a comment action's ordinal and holding a branch number; any
 * action not assigned a value keeps the array default of 0.
 */
package com.selvotec.android.Activity.NewsFeed;

/** Ordinal lookup tables used by switches over comment actions. */
public final class CommentActionSwitchMap {
  public static final int[] commentActionMap = new int[Activity_Comment.CommentAction.values().length];
  public static final int[] commentActionMapAlt = new int[Activity_Comment.CommentAction.values().length];

  static {
    commentActionMap[Activity_Comment.CommentAction.add.ordinal()] = 1;

    // Here reply, update and delete get 1, 2 and 3, while add stays 0.
    commentActionMapAlt[Activity_Comment.CommentAction.reply.ordinal()] = 1;
    commentActionMapAlt[Activity_Comment.CommentAction.update.ordinal()] = 2;
    commentActionMapAlt[Activity_Comment.CommentAction.delete.ordinal()] = 3;
  }
}
