package com.selvotec.android.Model;

import com.google.gson.a.c;

/**
 * Gson-mapped user record; isTpinSet is a primitive, so a missing key leaves it false.
 */
public class TPINModel {
  @c(a = "mobile_number")
  public String mobileNumber;

  @c(a = "first_name")
  public String firstName;

  @c(a = "handle")
  public String handle;

  @c(a = "user_id")
  public String userId;

  @c(a = "token")
  public String token;

  @c(a = "creation_time")
  public String creationTime;

  @c(a = "email")
  public String email;

  @c(a = "signup_mode")
  public String signupMode;

  @c(a = "last_name")
  public String lastName;

  @c(a = "updated_at")
  public String updatedAt;

  @c(a = "is_tpin_set")
  public boolean isTpinSet;
}
