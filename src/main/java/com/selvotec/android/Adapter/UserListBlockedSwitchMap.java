/*
 * Static table by UserListActivity.UserListMode ordinal where only MODE_BLOCCKED is set, to 1;
 * every other mode reads 0, Java's default for int arrays.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Activity.NewsFeed.UserListActivity;

public final class UserListBlockedSwitchMap {
        public static final int[] $SwitchMap$com$selvotec$android$Activity$NewsFeed$UserListActivity$UserListMode = new int[UserListActivity.UserListMode.values().length];
         static {
            $SwitchMap$com$selvotec$android$Activity$NewsFeed$UserListActivity$UserListMode[UserListActivity.UserListMode.MODE_BLOCCKED.ordinal()] = 1;
        }
}
