/*
 * Static table numbering seven VerbEnum constants 1 to 7 by ordinal; the numbers come from the
 * order of the writes below, not from the ordinals themselves.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.VerbEnum;

public final class VerbEnumSwitchMap {

    /**
     * Any verb not set below reads 0; for example follow reads 6 and set_ask 7.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Model$VerbEnum = new int[VerbEnum.values().length];
    static {
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.watch.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.like.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.share.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.place_bid.ordinal()] = 4;
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.create.ordinal()] = 5;
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.follow.ordinal()] = 6;
        $SwitchMap$com$selvotec$android$Model$VerbEnum[VerbEnum.set_ask.ordinal()] = 7;
    }
}
