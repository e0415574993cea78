package com.selvotec.android.Model;

import com.google.gson.a.c;

/**
 * Response wrapper for OTP checks; inspect errCode before using data.
 */
public class VerifyOTP {

    @c(a = "data")
    public DataBean data;
    @c(a = "errCode")
    public int errCode;
    @c(a = "errMsg")
    public String errMsg;

    public static class DataBean {
        @c(a = "mobile_number")
        public Object mobileNumber;
        @c(a = "first_name")
        public String firstName;
        @c(a = "handle")
        public String handle;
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

    }
}
