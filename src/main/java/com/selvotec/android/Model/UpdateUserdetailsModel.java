package com.selvotec.android.Model;

import com.google.gson.a.c;

/**
 * Response wrapper; data may be null when the server returns an error code.
 */
public class UpdateUserdetailsModel {

    @c(a = "data")
    public DataBean data;
    @c(a = "errCode")
    public int errCode;
    @c(a = "errMsg")
    public String errMsg;

    public static class DataBean {
        @c(a = "followings")
        public int followings;
    }
}
