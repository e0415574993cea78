/*
 * Builds twelve lookup tables, six keyed by TransactionSubType ordinals and six by TransactionType
 * ordinals. Each gives a small positive branch number to the constants it lists and 0 to the rest.
 * The numbering differs from table to table even for the same constant, so a value has meaning
 * only in the table it came from. Each array is sized from values().length, so every ordinal falls
 * within its bounds.
 */
package com.selvotec.android.Activity.Wallet;

import com.selvotec.android.Model.TransactionSubType;
import com.selvotec.android.Model.TransactionType;

/** Ordinal lookup tables used by switches over transaction types and subtypes. */
public final class TransactionSwitchMap {
  public static final int[] subTypeMap = new int[TransactionSubType.values().length];
  public static final int[] subTypeMapAlt = new int[TransactionSubType.values().length];
  public static final int[] typeMap = new int[TransactionType.values().length];
  public static final int[] typeMapAlt = new int[TransactionType.values().length];
  public static final int[] typeMapAltTwo = new int[TransactionType.values().length];
  public static final int[] subTypeMapAltTwo = new int[TransactionSubType.values().length];
  public static final int[] subTypeMapAltThree = new int[TransactionSubType.values().length];
  public static final int[] subTypeMapAltFour = new int[TransactionSubType.values().length];
  public static final int[] typeMapAltThree = new int[TransactionType.values().length];
  public static final int[] typeMapAltFour = new int[TransactionType.values().length];
  public static final int[] subTypeMapAltFive = new int[TransactionSubType.values().length];
  public static final int[] typeMapAltFive = new int[TransactionType.values().length];

  static {
    // The first four subtype tables all give D 1 and C 2; subTypeMapAltFive reverses this.
    subTypeMap[TransactionSubType.D.ordinal()] = 1;
    subTypeMap[TransactionSubType.C.ordinal()] = 2;

    subTypeMapAlt[TransactionSubType.D.ordinal()] = 1;
    subTypeMapAlt[TransactionSubType.C.ordinal()] = 2;

    // Only bid, referral, withdraw and deposit are numbered here; send and transfer, for example,
    // read 0.
    typeMap[TransactionType.bid.ordinal()] = 1;
    typeMap[TransactionType.referral.ordinal()] = 2;
    typeMap[TransactionType.withdraw.ordinal()] = 3;
    typeMap[TransactionType.deposit.ordinal()] = 4;

    typeMapAlt[TransactionType.withdraw.ordinal()] = 1;
    typeMapAlt[TransactionType.deposit.ordinal()] = 2;

    typeMapAltTwo[TransactionType.send.ordinal()] = 1;
    typeMapAltTwo[TransactionType.bid.ordinal()] = 2;

    subTypeMapAltTwo[TransactionSubType.D.ordinal()] = 1;
    subTypeMapAltTwo[TransactionSubType.C.ordinal()] = 2;

    subTypeMapAltThree[TransactionSubType.D.ordinal()] = 1;
    subTypeMapAltThree[TransactionSubType.C.ordinal()] = 2;

    subTypeMapAltFour[TransactionSubType.D.ordinal()] = 1;
    subTypeMapAltFour[TransactionSubType.C.ordinal()] = 2;

    // This table and typeMapAltFive number the same nine types, and both give withdraw 9, but in
    // different orders: send is 1 here and 2 there.
    typeMapAltThree[TransactionType.send.ordinal()] = 1;
    typeMapAltThree[TransactionType.bid.ordinal()] = 2;
    typeMapAltThree[TransactionType.transfer.ordinal()] = 3;
    typeMapAltThree[TransactionType.referral.ordinal()] = 4;
    typeMapAltThree[TransactionType.earnings.ordinal()] = 5;
    typeMapAltThree[TransactionType.ftueEarnings.ordinal()] = 6;
    typeMapAltThree[TransactionType.postCharge.ordinal()] = 7;
    typeMapAltThree[TransactionType.deposit.ordinal()] = 8;
    typeMapAltThree[TransactionType.withdraw.ordinal()] = 9;

    // Seven types are numbered here, which leaves send and transfer at 0. Withdraw reads 7 here,
    // compared with 3 in typeMap, 1 in typeMapAlt and 9 in typeMapAltThree.
    typeMapAltFour[TransactionType.bid.ordinal()] = 1;
    typeMapAltFour[TransactionType.postCharge.ordinal()] = 2;
    typeMapAltFour[TransactionType.earnings.ordinal()] = 3;
    typeMapAltFour[TransactionType.ftueEarnings.ordinal()] = 4;
    typeMapAltFour[TransactionType.referral.ordinal()] = 5;
    typeMapAltFour[TransactionType.deposit.ordinal()] = 6;
    typeMapAltFour[TransactionType.withdraw.ordinal()] = 7;

    // C comes first here, so C reads 1 and D reads 2, the reverse of the other subtype tables.
    subTypeMapAltFive[TransactionSubType.C.ordinal()] = 1;
    subTypeMapAltFive[TransactionSubType.D.ordinal()] = 2;

    typeMapAltFive[TransactionType.bid.ordinal()] = 1;
    typeMapAltFive[TransactionType.send.ordinal()] = 2;
    typeMapAltFive[TransactionType.postCharge.ordinal()] = 3;
    typeMapAltFive[TransactionType.transfer.ordinal()] = 4;
    typeMapAltFive[TransactionType.earnings.ordinal()] = 5;
    typeMapAltFive[TransactionType.ftueEarnings.ordinal()] = 6;
    typeMapAltFive[TransactionType.referral.ordinal()] = 7;
    typeMapAltFive[TransactionType.deposit.ordinal()] = 8;
    typeMapAltFive[TransactionType.withdraw.ordinal()] = 9;
  }
}
