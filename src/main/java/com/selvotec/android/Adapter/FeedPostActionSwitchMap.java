/*
 * Static lookup table numbering eleven FeedTimeLineAdapter.PostAction constants 1 to 11 by
 * ordinal, so each listed action gets a distinct small number.
 */
package com.selvotec.android.Adapter;

public final class FeedPostActionSwitchMap {

    /**
     * One slot per constant via values().length; any PostAction not set in the block below,
     * including a constant added to the enum later, stays 0.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction = new int[FeedTimeLineAdapter.PostAction.values().length];
    static {
        // Numbers follow the order of these writes, not the ordinals: EditPost gets 1 and
        // ShareLink 11 whatever their positions in the enum are.
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.EditPost.ordinal()] = 1;
        // Paired actions such as Bookmark and UnBookmark, or Follow and UnFollow, get separate
        // numbers, so a reader of the table can tell them apart.
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.Bookmark.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.DeletePost.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.UnBookmark.ordinal()] = 4;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.UnFollow.ordinal()] = 5;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.Follow.ordinal()] = 6;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.ReportPost.ordinal()] = 7;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.Mute.ordinal()] = 8;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.UnMute.ordinal()] = 9;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.CopyLink.ordinal()] = 10;
        $SwitchMap$com$selvotec$android$Adapter$FeedTimeLineAdapter$PostAction[FeedTimeLineAdapter.PostAction.ShareLink.ordinal()] = 11;
    }
}
