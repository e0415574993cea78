/*
 * Static lookup table giving four ActivityLogFilterType constants the numbers 1 to 4, indexed by
 * ordinal.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.ActivityLogFilterType;

public final class ActivityLogFilterSwitchMap {

    /**
     * Sized by values().length so any ordinal indexes safely; a constant not set below reads 0.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Model$ActivityLogFilterType = new int[ActivityLogFilterType.values().length];
    static {
        $SwitchMap$com$selvotec$android$Model$ActivityLogFilterType[ActivityLogFilterType.trade.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$ActivityLogFilterType[ActivityLogFilterType.like.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$ActivityLogFilterType[ActivityLogFilterType.comment.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$ActivityLogFilterType[ActivityLogFilterType.all.ordinal()] = 4;
    }
}
