/*
 * Holds one post record decoded from JSON by Gson, with each annotated field bound to the JSON key
 * in its @SerializedName. Fields without the annotation are read from a key equal to the Java
 * field name. Since the class has a no-arg constructor, the initializers ("" for several strings,
 * true for isGIFPause) remain when a key is absent from the JSON. The same fields also cross
 * Android parcels through PostDetailsModel$$Parcelable, which writes and reads them in a fixed
 * order.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class PostDetailsModel {
  @SerializedName("post_url")
  public String postUrl="";
  @SerializedName("user_id")
  public String userId;
  @SerializedName("post_id")
  public String postId;
  @SerializedName("post_type")
  public String postType;
  @SerializedName("owner_id")
  public String ownerId="";
  @SerializedName("share_from")
  public String shareFrom;
  @SerializedName("share_user_id")
  public String shareUserId;
  @SerializedName("share_actor_name")
  public String shareActorName;

  @SerializedName("post_data_scope_setting")
  public int postDataScopeSetting;
  @SerializedName("post_data_ask_price")
  public double postDataAskPrice;
  @SerializedName("post_data_description")
  public String postDataDescription;
  @SerializedName("post_data_allow_comments")
  public int postDataAllowComments;
  /**
   * Boxed Double, so a missing highest bid stays null instead of 0.0; the parcel code sends it
   * with a null marker.
   */
  @SerializedName("highest_bid")
  public Double highestBid;
  @SerializedName("share_date")
  public String shareDate;
  @SerializedName("post_mybid")
  public double postMybid;
  /**
   * No annotation, so Gson reads the key "is_pin" from the field name itself.
   */
  public int is_pin;
  @SerializedName("is_trade")
  public int is_trade;

  /**
   * The counts are boxed Longs, so null means the key was absent, while 0 means a real zero count.
   */
  @SerializedName("post_data_share_count")
  public Long postDataShareCount;
  @SerializedName("post_data_comment_count")
  public Long postDataCommentCount;
  @SerializedName("post_data_like_count")
  public Long postDataLikeCount;
  @SerializedName("post_owner_count")
  public Long postOwnerCount;
  /**
   * Unannotated, so the JSON key is "approximate_balance".
   */
  public double approximate_balance;
  @SerializedName("hide_status")
  public int hideStatus;
  @SerializedName("report_status")
  public int reportStatus;
  @SerializedName("post_image")
  public String postImage;
  /**
   * Bound to the key spelled "ownwer_full_name"; ownerFullName below reads "owner_full_name", and
   * the two are kept and parcelled as separate fields.
   */
  @SerializedName("ownwer_full_name")
  public String ownwerFullName="";
  /**
   * Unannotated primitive, so it is read from the key "updated_at" and defaults to 0 when that key
   * is absent.
   */
  public long updated_at;
  @SerializedName("sold_price")
  public double soldPrice;
  @SerializedName("is_share")
  public int isShare;
  @SerializedName("is_tradable")
  public int isTradable;
  @SerializedName("share_status")
  public int shareStatus;
  @SerializedName("activity_strip")
  public String activity_strip;
  @SerializedName("purchased_price")
  public double purchasedPrice;
  @SerializedName("like_status")
  public int likeStatus;
  @SerializedName("bookmark_status")
  public int bookmarkStatus;
  /**
   * Decoded into a FollowStatus constant; inside a parcel it is carried as the constant's name.
   */
  @SerializedName("is_follow")
  public FollowStatus isFollow;
  @SerializedName("is_verify")
  public int isVerifiedAccount;
  @SerializedName("is_private_account")
  public int isPrivateAccount;

  @SerializedName("highestbid_userid")
  public String highestbid_userid;
  @SerializedName("trade_to")
  public String trade_to;
  @SerializedName("trade_from")
  public String trade_from;
  @SerializedName("trade_price")
  public double trade_price;
  @SerializedName("trade_date")
  public String trade_date;
  @SerializedName("post_trade_id")
  public String postTradeId;
  @SerializedName("trade_actor_name")
  public String trade_actor_name;
  @SerializedName("place_bid")
  public double placeBid;
  @SerializedName("owner_full_name")
  public String ownerFullName="";

  @SerializedName("interaction")
  public long interaction;
  @SerializedName("post_hash_tags")
  public String postHashTags;

  @SerializedName("created_at")
  public Long createdAt;

  @SerializedName("trade_user_id")
  public String trade_user_id;


  /**
   * No annotation, so Gson would read a key named "isGIFPause"; when that key is absent it keeps
   * its default of true.
   */
  public boolean isGIFPause = true;

  @SerializedName("id")
  public String id;

  @SerializedName("askprice_edit_attempt")
  public String askpriceEditAttempt;

  @SerializedName("email")
  public String email;
  @SerializedName("first_name")
  public String firstName="";

  @SerializedName("last_name")
  public String lastName="";

  @SerializedName("account_handle")
  public String accountHandle="";

  @SerializedName("image")
  public String image="";

  /**
   * Gson fills this from either "earning" or "earnings", whichever key appears in the JSON.
   */
  @SerializedName(value = "earning", alternate = {"earnings"})
  public double earning;

  /**
   * Unannotated, so the JSON key is "total_available_balance".
   */
  public double total_available_balance;

  /**
   * The key here is camel-case "isTradeOpen", unlike the snake_case keys used by most other
   * fields.
   */
  @SerializedName("isTradeOpen")
  public boolean isTradeOpen = false;
  @SerializedName("item_position")
  public boolean item_position = false;

  @SerializedName("traded_handle")
  public String traded_handle;


}
