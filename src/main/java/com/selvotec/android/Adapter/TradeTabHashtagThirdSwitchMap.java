/*
 * Static table by TradesViewModel.TradeTabSwitch ordinal setting only Hashtag to 1; every other
 * tab reads 0, matching the other TradeTabHashtag tables.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.TradesViewModel;

public final class TradeTabHashtagThirdSwitchMap {
        public static final int[] $SwitchMap$com$selvotec$android$Model$TradesViewModel$TradeTabSwitch = new int[TradesViewModel.TradeTabSwitch.values().length];
         static {
            $SwitchMap$com$selvotec$android$Model$TradesViewModel$TradeTabSwitch[TradesViewModel.TradeTabSwitch.Hashtag.ordinal()] = 1;
        }

}
