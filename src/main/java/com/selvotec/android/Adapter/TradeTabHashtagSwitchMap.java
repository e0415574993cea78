/*
 * Static table by TradesViewModel.TradeTabSwitch ordinal where only Hashtag is set, to 1, so any
 * other tab reads 0.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.TradesViewModel;

public final class TradeTabHashtagSwitchMap {

    public static final int[] $SwitchMap$com$selvotec$android$Model$TradesViewModel$TradeTabSwitch = new int[TradesViewModel.TradeTabSwitch.values().length];
     static {
        $SwitchMap$com$selvotec$android$Model$TradesViewModel$TradeTabSwitch[TradesViewModel.TradeTabSwitch.Hashtag.ordinal()] = 1;
    }
}
