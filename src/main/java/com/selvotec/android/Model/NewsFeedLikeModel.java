/*
 * Counters returned after a like. The three activity fields are boxed Long, so absent keys leave
 * null, while the two counts default to 0.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class NewsFeedLikeModel {

    public Long todays_credits_earned;
    public Long total_available_activity;
    public Long consumed_activity;
    @SerializedName(value = "post_data_like_count")
  public long postDataLikeCount;
    @SerializedName(value = "post_data_share_count")
  public long postDataShareCount;
}
