/*
 * Fills two identical tables that map a bid action's ordinal to a branch number: AcceptBid gets 1,
 * BuyBid gets 2, and any other action gets 0.
 */
package com.selvotec.android.Activity.NewsFeed;

/** Ordinal lookup tables used by switches over hashtag bid actions. */
public final class HashtagBidSwitchMap {
  public static final int[] bidActionMap = new int[HashtagActivity.BidAction.values().length];

  static {
    bidActionMap[HashtagActivity.BidAction.AcceptBid.ordinal()] = 1;
    bidActionMap[HashtagActivity.BidAction.BuyBid.ordinal()] = 2;
  }

  /**
   * This field is declared between the static blocks, but it is still created before the second
   * block runs, because Java runs static initializers in source order.
   */
  public static final int[] bidActionMapAlt = new int[HashtagActivity.BidAction.values().length];

  static {
    bidActionMapAlt[HashtagActivity.BidAction.AcceptBid.ordinal()] = 1;
    bidActionMapAlt[HashtagActivity.BidAction.BuyBid.ordinal()] = 2;
  }
}
