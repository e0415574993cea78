/*
 * Thirteen static tables indexed by ordinal, six over TransactionSubType and seven over
 * TransactionType, each allocated and filled once in the static block. Each table keeps its own
 * numbering: a constant's number in one says nothing about its number in another, and constants a
 * table leaves out read 0. The first table is allocated at its declaration; the other twelve are
 * blank finals that the static block must assign exactly once, allocating each before its writes
 * or class initialization fails.
 */
package com.selvotec.android.Adapter;

import com.selvotec.android.Model.TransactionSubType;
import com.selvotec.android.Model.TransactionType;

public final class TransactionTypeSwitchMaps {

    /**
     * Only this table is allocated at its declaration, sized by values().length like all the
     * others so any ordinal indexes safely; the other twelve start unassigned.
     */
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionSubType = new int[TransactionSubType.values().length];
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionSubType$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionSubType$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType$$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType$$$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$$;
    public static final int[] $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$;

    static {
        // D 1, C 2; any other sub-type reads 0. The $ and $$ tables below repeat this numbering
        // exactly.
        $SwitchMap$com$selvotec$android$Model$TransactionSubType[TransactionSubType.D.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType[TransactionSubType.C.ordinal()] = 2;
        // Allocate before filling: writing into the still-null blank final would throw and fail
        // class initialization.
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$ = new int[TransactionSubType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$[TransactionSubType.D.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$[TransactionSubType.C.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$ = new int[TransactionSubType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$[TransactionSubType.D.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$[TransactionSubType.C.ordinal()] = 2;
        // Full TransactionType numbering: nine constants get 1 to 9 in write order, so for example
        // postCharge reads 6 and withdraw 9.
        $SwitchMap$com$selvotec$android$Model$TransactionType = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.send.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.bid.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.referral.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.earnings.ordinal()] = 4;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.ftueEarnings.ordinal()] = 5;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.postCharge.ordinal()] = 6;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.transfer.ordinal()] = 7;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.deposit.ordinal()] = 8;
        $SwitchMap$com$selvotec$android$Model$TransactionType[TransactionType.withdraw.ordinal()] = 9;
        // Six constants only: referral, ftueEarnings and postCharge are left out and read 0 here,
        // and transfer moves to 3 while it is 7 in the table above.
        $SwitchMap$com$selvotec$android$Model$TransactionType$ = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType$[TransactionType.send.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType$[TransactionType.bid.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionType$[TransactionType.transfer.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$TransactionType$[TransactionType.earnings.ordinal()] = 4;
        $SwitchMap$com$selvotec$android$Model$TransactionType$[TransactionType.deposit.ordinal()] = 5;
        $SwitchMap$com$selvotec$android$Model$TransactionType$[TransactionType.withdraw.ordinal()] = 6;
        // Only send 1 and bid 2; every other type reads 0, so only these two are told apart by
        // this table.
        $SwitchMap$com$selvotec$android$Model$TransactionType$$ = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType$$[TransactionType.send.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$[TransactionType.bid.ordinal()] = 2;
        // bid 1, transfer 2, postCharge 3; send, which is 1 in the three tables above, reads 0
        // here.
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$ = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$[TransactionType.bid.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$[TransactionType.transfer.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$[TransactionType.postCharge.ordinal()] = 3;
        // From here the sub-type tables reverse the earlier order: C 1, D 2, while D reads 1 in
        // the first three sub-type tables.
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$ = new int[TransactionSubType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$[TransactionSubType.C.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$[TransactionSubType.D.ordinal()] = 2;
        // Same C 1, D 2 numbering as the table just above.
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$ = new int[TransactionSubType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$[TransactionSubType.C.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$[TransactionSubType.D.ordinal()] = 2;
        // bid, transfer, withdraw and deposit get 1 to 4; deposit reads 4 here but 8 in the first
        // TransactionType table.
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$ = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$[TransactionType.bid.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$[TransactionType.transfer.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$[TransactionType.withdraw.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$[TransactionType.deposit.ordinal()] = 4;
        // All nine listed types again, in a new order from bid 1 to deposit 9, so send reads 7
        // here against 1 in the first table.
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$ = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.bid.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.transfer.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.ftueEarnings.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.earnings.ordinal()] = 4;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.referral.ordinal()] = 5;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.postCharge.ordinal()] = 6;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.send.ordinal()] = 7;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.withdraw.ordinal()] = 8;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$[TransactionType.deposit.ordinal()] = 9;
        // C 1, D 2, like the two sub-type tables allocated before it.
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$$ = new int[TransactionSubType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$$[TransactionSubType.C.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionSubType$$$$$[TransactionSubType.D.ordinal()] = 2;
        // Same first six entries as the table above, bid 1 to postCharge 6, but send, withdraw and
        // deposit are dropped and read 0.
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$ = new int[TransactionType.values().length];
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$[TransactionType.bid.ordinal()] = 1;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$[TransactionType.transfer.ordinal()] = 2;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$[TransactionType.ftueEarnings.ordinal()] = 3;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$[TransactionType.earnings.ordinal()] = 4;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$[TransactionType.referral.ordinal()] = 5;
        $SwitchMap$com$selvotec$android$Model$TransactionType$$$$$$[TransactionType.postCharge.ordinal()] = 6;
    }
}
