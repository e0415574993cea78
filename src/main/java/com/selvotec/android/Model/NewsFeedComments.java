/*
 * One comment node from JSON. Replies nest through subcomments, a list of the same type, so a tree
 * can be any depth. The last fields hold per-item display state and default to true and 1, because
 * the default constructor keeps field initializers.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NewsFeedComments {

    @SerializedName(value = "id")
  public String id;
    @SerializedName(value = "comment_count")
   public int comment_count;

    /**
     * Stays 0 when the key is absent.
     */
    @SerializedName(value = "sub_comment_count")
    public int subcommentcount = 0;

    /**
     * Recursive: each reply is itself a NewsFeedComments with its own subcomments.
     */
    @SerializedName(value = "subcomments")
    public List<NewsFeedComments> subcomments = new ArrayList<>();

    @SerializedName(value = "user_id")
 public String userId;
    @SerializedName(value = "post_id")
  public String postId;
    @SerializedName(value = "comment")
  public String comment;
    @SerializedName(value = "parent_id")
  public String parentId;
    @SerializedName(value = "created_at")
  public String createdAt;
    @SerializedName(value = "updated_at")
  public String updatedAt;
    @SerializedName(value = "first_name")
  public String firstName;
    @SerializedName(value = "last_name")
  public String lastName;
    @SerializedName(value = "account_handle")
  public String accountHandle;
    @SerializedName(value = "image")
  public String image;

    @SerializedName(value = "email")
  public String email;
  /**
   * No annotation, so Gson reads these three counters from keys with these exact names.
   */
  public long todays_credits_earned;
  public long total_available_activity;
  public long consumed_activity;
  /**
   * Starts true and 1 for every new object, including ones Gson builds, unless JSON holds keys
   * with these names.
   */
  public boolean showViewMore = true;
 public int subCommentOffset = 1;

}
