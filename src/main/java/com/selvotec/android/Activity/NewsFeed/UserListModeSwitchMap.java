/*
 * Builds three tables indexed by a user list mode's ordinal, each holding a small branch number.
 * The first numbers thirteen modes 1 to 13 in the order written. The second gives
 * MODE_FIRST_TIME_FOLLOW 1 and MODE_REQUESTED_LIST 2, and the third gives only
 * MODE_FIRST_TIME_FOLLOW 1. Any mode left out of a table reads 0.
 */
package com.selvotec.android.Activity.NewsFeed;

/** Ordinal lookup tables used by switches over user list modes. */
public final class UserListModeSwitchMap {
  public static final int[] userListModeMap = new int[UserListActivity.UserListMode.values().length];
  public static final int[] userListModeMapAlt = new int[UserListActivity.UserListMode.values().length];
  public static final int[] userListModeMapAltTwo = new int[UserListActivity.UserListMode.values().length];

  static {
    userListModeMap[UserListActivity.UserListMode.MODE_LIKE.ordinal()] = 1;
    userListModeMap[UserListActivity.UserListMode.MODE_SHARE.ordinal()] = 2;
    userListModeMap[UserListActivity.UserListMode.MODE_BLOCCKED.ordinal()] = 3;
    userListModeMap[UserListActivity.UserListMode.MODE_FOLLOWERS.ordinal()] = 4;
    userListModeMap[UserListActivity.UserListMode.MODE_FOLLOWING.ordinal()] = 5;
    // NONE is an ordinary entry here, so it maps to 6 rather than 0.
    userListModeMap[UserListActivity.UserListMode.NONE.ordinal()] = 6;
    userListModeMap[UserListActivity.UserListMode.MODE_TRENDING_PEOPLE.ordinal()] = 7;
    userListModeMap[UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW.ordinal()] = 8;
    userListModeMap[UserListActivity.UserListMode.MODE_SUGGESTED.ordinal()] = 9;
    userListModeMap[UserListActivity.UserListMode.MODE_REQUESTED_LIST.ordinal()] = 10;
    userListModeMap[UserListActivity.UserListMode.MODE_MUTED_USERS.ordinal()] = 11;
    userListModeMap[UserListActivity.UserListMode.MODE_CHAT_FOLLOWERS.ordinal()] = 12;
    userListModeMap[UserListActivity.UserListMode.MODE_LEVEL_USERS.ordinal()] = 13;

    // Here MODE_REQUESTED_LIST reads 2, while in userListModeMap it reads 10, so values cannot be
    // swapped between tables.
    userListModeMapAlt[UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW.ordinal()] = 1;
    userListModeMapAlt[UserListActivity.UserListMode.MODE_REQUESTED_LIST.ordinal()] = 2;

    userListModeMapAltTwo[UserListActivity.UserListMode.MODE_FIRST_TIME_FOLLOW.ordinal()] = 1;
  }
}
