/*
 * Gives the bid-sent list, its edit and buy buttons, and the trade summary views constant names
 * under ViewResources.ViewIds, for code that refers to them from there.
 */
package com.selvotec.android;

// Aliases of R.id under the names the sources use for them (each equals the R.id entry of the same name).
public final class ViewResources {
    public static final class ViewIds {
        public static final int img_buy_post = R.id.img_buy_post;
        public static final int recycler_view_bid_sent = R.id.recycler_view_bid_sent;
        public static final int spinner_sentfilter = R.id.spinner_sentfilter;
        public static final int swipe_send = R.id.swipe_send;
        public static final int txtEditBid = R.id.txtEditBid;
        public static final int txtEditBidHashtag = R.id.txtEditBidHashtag;
        public static final int txt_asking_price = R.id.txt_asking_price;
        /**
         * The count and amount ids in this class are the summary views that
         * BidReceivedFragment.updateSummary writes counts and values into.
         */
        public static final int txt_bid_count = R.id.txt_bid_count;
        public static final int txt_nodata = R.id.txt_nodata;
        public static final int txt_received_amount = R.id.txt_received_amount;
        public static final int txt_sent_amount = R.id.txt_sent_amount;
        public static final int txt_sent_count = R.id.txt_sent_count;
        public static final int txt_trade_amount = R.id.txt_trade_amount;
        public static final int txt_trade_count = R.id.txt_trade_count;
        public static final int txt_your_bid = R.id.txt_your_bid;
        public static final int txtbuynow = R.id.txtbuynow;
        public static final int txtbuynowHashtag = R.id.txtbuynowHashtag;
    }
}
