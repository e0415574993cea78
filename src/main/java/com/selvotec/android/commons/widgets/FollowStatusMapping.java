/*
 * Fills an int array indexed by FollowStatus ordinal so that the status can be switched on as a
 * plain int.
 */
package com.selvotec.android.commons.widgets;

import com.selvotec.android.Model.FollowStatus;

/**
 * Maps FollowStatus values to switch case indices.
 */
@SuppressWarnings("WeakerAccess")
public final class FollowStatusMapping {
    /**
     * Sized to hold every FollowStatus constant; any entry not set below stays 0.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Model$FollowStatus = new int[FollowStatus.values().length];

    static {
        $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.UN_FOLLOW.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.FOLLOW.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$FollowStatus[FollowStatus.REQUESTED.ordinal()] = 3;
    }
}
