/*
 * Gson shape of a user-profile reply: errCode, errMsg and a data object whose snake_case JSON keys
 * map to camelCase fields. Every profile value, ids and mobile number included, is a String, so no
 * number or date parsing happens here, and any absent key stays null.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class GetUserDetailsModel {

    @SerializedName(value = "data")
    public DataBean data;
    @SerializedName(value = "errMsg")
  public String errMsg;
    @SerializedName(value = "errCode")
  public int errCode;

    /**
     * A reply without a data key leaves data null, so readers must check it before using the
     * profile fields.
     */
    public static class DataBean {

        @SerializedName(value = "user_id")
       public String userId;
        @SerializedName(value = "first_name")
       public String firstName;
        @SerializedName(value = "last_name")
       public String lastName;
        @SerializedName(value = "account_handle")
       public String accountHandle;
        @SerializedName(value = "email")
       public String email;
        @SerializedName(value = "signup_mode")
       public String signupMode;
        @SerializedName(value = "profile_pic")
       public String profilePic;
        @SerializedName(value = "user_desc")
       public String userDesc;
        @SerializedName(value = "gender")
       public String gender;
        /**
         * Kept as raw text in whatever format the JSON gives; no date parsing here.
         */
        @SerializedName(value = "dob")
       public String dob;
        /**
         * Location arrives as id/name pairs for country, state and city, each as Strings.
         */
        @SerializedName(value = "country_id")
       public String countryId;
        @SerializedName(value = "country_name")
       public String countryName;
        @SerializedName(value = "state_id")
       public String stateId;
        @SerializedName(value = "state_name")
       public String stateName;
        @SerializedName(value = "city_id")
       public String cityId;
        @SerializedName(value = "city_name")
       public String cityName;
        @SerializedName(value = "mobile_number")
       public String mobileNumber;
        @SerializedName(value = "postal_code")
       public String postalCode;
        /**
         * A single String, not a list.
         */
        @SerializedName(value = "hobbies")
       public String hobbies;
    }
}
