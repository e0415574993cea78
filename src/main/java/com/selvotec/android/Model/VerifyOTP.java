/*
 * Gson envelope for a response: errCode and errMsg, plus a data object whose fields are account
 * details and a token.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class VerifyOTP {

    @SerializedName("data")
    public DataBean data;
    @SerializedName("errCode")
    public int errCode;
    @SerializedName("errMsg")
    public String errMsg;

    public static class DataBean {
        @SerializedName("mobile_number")
        public Object mobileNumber;
        @SerializedName("first_name")
        public String firstName;
        @SerializedName("handle")
        public String handle;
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

    }
}
