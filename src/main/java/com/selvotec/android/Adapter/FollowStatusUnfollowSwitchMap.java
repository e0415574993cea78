/*
 * Static table by FollowStatus ordinal numbering UN_FOLLOW 1, FOLLOW 2 and REQUESTED 3, with any
 * other status reading 0.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.FollowStatus;

public final class FollowStatusUnfollowSwitchMap {
        /**
         * Sized by values().length, so it grows with the enum.
         */
        public static final int[] $SwitchMap$com$selvotec$android$Model$FollowStatus = new int[FollowStatus.values().length];
         static {
            $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.UN_FOLLOW.ordinal()] = 1;
            $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.FOLLOW.ordinal()] = 2;
            $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.REQUESTED.ordinal()] = 3;
        }
}
