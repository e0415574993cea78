/*
 * Gson holder for an account record, with each field bound to its snake_case JSON key; isTpinSet
 * stays false when "is_tpin_set" is absent.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class TPINModel {
  @SerializedName("mobile_number")
  public String mobileNumber;

  @SerializedName("first_name")
  public String firstName;

  @SerializedName("handle")
  public String handle;

  @SerializedName("user_id")
  public String userId;

  @SerializedName("token")
  public String token;

  @SerializedName("creation_time")
  public String creationTime;

  @SerializedName("email")
  public String email;

  @SerializedName("signup_mode")
  public String signupMode;

  @SerializedName("last_name")
  public String lastName;

  @SerializedName("updated_at")
  public String updatedAt;

  /**
   * A primitive boolean cannot be null, so a missing key and an explicit false look the same.
   */
  @SerializedName("is_tpin_set")
  public boolean isTpinSet;
}
