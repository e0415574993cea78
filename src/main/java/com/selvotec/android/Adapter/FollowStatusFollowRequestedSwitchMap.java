/*
 * Static table by FollowStatus ordinal giving FOLLOW 1 and REQUESTED 2; every other status,
 * UN_FOLLOW among them, reads 0 through Java's default int value.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.FollowStatus;

public final class FollowStatusFollowRequestedSwitchMap {
        public static final int[] $SwitchMap$com$selvotec$android$Model$FollowStatus = new int[FollowStatus.values().length];
         static {
            $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.FOLLOW.ordinal()] = 1;
            $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.REQUESTED.ordinal()] = 2;
        }
}
