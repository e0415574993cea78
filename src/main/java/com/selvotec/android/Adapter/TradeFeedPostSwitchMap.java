package com.selvotec.android.Adapter;

import com.selvotec.android.Fragment.Trade.SearchHashtagFragment;

/**
 * Only the post sort option is mapped, to 1. Any other SearchHashtagFragment.TradeMetric reads
 * 0 and is handled by the default branch.
 */
public final class TradeFeedPostSwitchMap {

    public static final int[] $SwitchMap$com$selvotec$android$Fragment$Trade$SearchHashtagFragment$TradeMetric = new int[SearchHashtagFragment.TradeMetric.values().length];
    static {
        $SwitchMap$com$selvotec$android$Fragment$Trade$SearchHashtagFragment$TradeMetric[SearchHashtagFragment.TradeMetric.post.ordinal()] = 1;
    }
}
