package com.selvotec.android.Model;

import com.google.gson.a.c;

/**
 * Gson-mapped post record, also carried between components through the generated Parcelable
 * wrapper; any field added here must be written and read in that wrapper in the same order.
 */
public class PostDetailsModel {
  @c(a="post_url")
  public String postUrl="";
  @c(a = "user_id")
  public String userId;
  @c(a = "post_id")
  public String postId;
  @c(a = "post_type")
  public String postType;
  @c(a = "owner_id")
  public String ownerId="";
  @c(a = "share_from")
  public String shareFrom;
  @c(a = "share_user_id")
  public String shareUserId;
  @c(a ="share_actor_name" )
  public String shareActorName;

  @c(a = "post_data_scope_setting")
  public int postDataScopeSetting;
  @c(a ="post_data_ask_price" )
  public double postDataAskPrice;
  @c(a ="post_data_description" )
  public String postDataDescription;
  @c(a ="post_data_allow_comments" )
  public int postDataAllowComments;
  @c(a ="highest_bid" )
  public Double highestBid;
  @c(a ="share_date" )
  public String shareDate;
  @c(a ="post_mybid" )
  public double postMybid;
  /**
   * No serialized-name annotation, so Gson matches the JSON key by the field name as written.
   */
  public int is_pin;
  @c(a ="is_trade" )
  public int is_trade;

  @c(a ="post_data_share_count" )
  public Long postDataShareCount;
  @c(a ="post_data_comment_count" )
  public Long postDataCommentCount;
  @c(a ="post_data_like_count" )
  public Long postDataLikeCount;
  @c(a ="post_owner_count" )
  public Long postOwnerCount;
  public double approximate_balance;
  @c(a ="hide_status" )
  public int hideStatus;
  @c(a ="report_status" )
  public int reportStatus;
  @c(a ="post_image" )
  public String postImage;
  /**
   * The key is spelled as the server sends it; ownerFullName below maps a separate key.
   */
  @c(a ="ownwer_full_name" )
  public String ownwerFullName="";
  public long updated_at;
  @c(a ="sold_price" )
  public double soldPrice;
  @c(a ="is_share" )
  public int isShare;
  @c(a ="is_tradable" )
  public int isTradable;
  @c(a ="share_status" )
  public int shareStatus;
  @c(a ="activity_strip" )
  public String activity_strip;
  @c(a ="purchased_price" )
  public double purchasedPrice;
  @c(a ="like_status" )
  public int likeStatus;
  @c(a = "bookmark_status")
  public int bookmarkStatus;
  @c(a = "is_follow")
  public FollowStatus isFollow;
  @c(a = "is_verify")
  public int isVerifiedAccount;
  @c(a = "is_private_account")
  public int isPrivateAccount;

  @c(a = "highestbid_userid")
  public String highestbid_userid;
  @c(a = "trade_to")
  public String trade_to;
  @c(a = "trade_from")
  public String trade_from;
  @c(a ="trade_price" )
  public double trade_price;
  @c(a ="trade_date" )
  public String trade_date;
  @c(a ="post_trade_id" )
  public String postTradeId;
  @c(a ="trade_actor_name" )
  public String trade_actor_name;
  @c(a ="place_bid" )
  public double placeBid;
  @c(a ="owner_full_name" )
  public String ownerFullName="";

  @c(a ="interaction" )
  public long interaction;
  @c(a ="post_hash_tags" )
  public String postHashTags;

  @c(a = "created_at")
  public Long createdAt;

  @c(a = "trade_user_id")
  public String trade_user_id;


  /**
   * Client-side state with no serialized name; starts true and survives parcelling.
   */
  public boolean isGIFPause = true;

  @c(a ="id" )
  public String id;

  @c(a ="askprice_edit_attempt" )
  public String askpriceEditAttempt;

  @c(a ="email" )
  public String email;
  @c(a ="first_name" )
  public String firstName="";

  @c(a ="last_name" )
  public String lastName="";

  @c(a ="account_handle" )
  public String accountHandle="";

  @c(a = "image")
  public String image="";

  /**
   * Gson accepts either "earning" or "earnings" for this field.
   */
  @c(a ="earning" , b = {"earnings"})
  public double earning;

  public double total_available_balance;

  @c(a ="isTradeOpen" )
  public boolean isTradeOpen = false;
  @c(a ="item_position" )
  public boolean item_position = false;

  @c(a ="traded_handle" )
  public String traded_handle;


}
