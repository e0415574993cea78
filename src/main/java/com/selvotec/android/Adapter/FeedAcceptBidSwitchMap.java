/*
 * Two static tables with the same contents, each giving AcceptBid 1 and BuyBid 2 by
 * FeedTimeLineAdapter.TradeAction ordinal; every other constant reads 0 in both.
 */
package com.selvotec.android.Adapter;

public final class FeedAcceptBidSwitchMap {

    public static final int[] $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction = new int[FeedTimeLineAdapter.TradeAction.values().length];
    /**
     * Blank final: it must be assigned exactly once in the static block below, or the class won't
     * compile.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction$;

    static {
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction[FeedTimeLineAdapter.TradeAction.AcceptBid.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction[FeedTimeLineAdapter.TradeAction.BuyBid.ordinal()] = 2;
        // Allocate before the writes below, or indexing a null array would throw and fail class
        // initialization.
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction$ = new int[FeedTimeLineAdapter.TradeAction.values().length];
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction$[FeedTimeLineAdapter.TradeAction.AcceptBid.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$TradeAction$[FeedTimeLineAdapter.TradeAction.BuyBid.ordinal()] = 2;
    }
}
