/*
 * Builds three tables that each turn a notification preference type's ordinal into a number from 1
 * to 6 for branching. The first table gives push 1 and email 2, while the other two give email 1
 * and push 2 and are otherwise the same. All three give the four push_notification types 3 to 6 in
 * the same order. The arrays are sized from values().length, so any constant's ordinal is a valid
 * index, and a constant that is not assigned here reads 0.
 */
package com.selvotec.android.Activity.NewsFeed;

/** Ordinal lookup tables used by switches over notification preference types. */
public final class NotificationPreferenceSwitchMap {
  public static final int[] preferenceTypeMap = new int[NotificationPreferenceActivity.PreferenceType.values().length];
  public static final int[] preferenceTypeMapAlt = new int[NotificationPreferenceActivity.PreferenceType.values().length];
  public static final int[] preferenceTypeMapAltTwo = new int[NotificationPreferenceActivity.PreferenceType.values().length];

  static {
    // For example, push.ordinal() looks up 1 here, but push looks up 2 in the other two tables.
    preferenceTypeMap[NotificationPreferenceActivity.PreferenceType.push.ordinal()] = 1;
    preferenceTypeMap[NotificationPreferenceActivity.PreferenceType.email.ordinal()] = 2;
    preferenceTypeMap[NotificationPreferenceActivity.PreferenceType.push_notification_timeline.ordinal()] = 3;
    preferenceTypeMap[NotificationPreferenceActivity.PreferenceType.push_notification_trade.ordinal()] = 4;
    preferenceTypeMap[NotificationPreferenceActivity.PreferenceType.push_notification_account.ordinal()] = 5;
    preferenceTypeMap[NotificationPreferenceActivity.PreferenceType.push_notification_post.ordinal()] = 6;

    preferenceTypeMapAlt[NotificationPreferenceActivity.PreferenceType.email.ordinal()] = 1;
    preferenceTypeMapAlt[NotificationPreferenceActivity.PreferenceType.push.ordinal()] = 2;
    preferenceTypeMapAlt[NotificationPreferenceActivity.PreferenceType.push_notification_timeline.ordinal()] = 3;
    preferenceTypeMapAlt[NotificationPreferenceActivity.PreferenceType.push_notification_trade.ordinal()] = 4;
    preferenceTypeMapAlt[NotificationPreferenceActivity.PreferenceType.push_notification_account.ordinal()] = 5;
    preferenceTypeMapAlt[NotificationPreferenceActivity.PreferenceType.push_notification_post.ordinal()] = 6;

    // This table holds the same numbers as preferenceTypeMapAlt but is a separate array.
    preferenceTypeMapAltTwo[NotificationPreferenceActivity.PreferenceType.email.ordinal()] = 1;
    preferenceTypeMapAltTwo[NotificationPreferenceActivity.PreferenceType.push.ordinal()] = 2;
    preferenceTypeMapAltTwo[NotificationPreferenceActivity.PreferenceType.push_notification_timeline.ordinal()] = 3;
    preferenceTypeMapAltTwo[NotificationPreferenceActivity.PreferenceType.push_notification_trade.ordinal()] = 4;
    preferenceTypeMapAltTwo[NotificationPreferenceActivity.PreferenceType.push_notification_account.ordinal()] = 5;
    preferenceTypeMapAltTwo[NotificationPreferenceActivity.PreferenceType.push_notification_post.ordinal()] = 6;
  }
}
