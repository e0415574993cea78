/*
 * Gson envelope pairing errCode and errMsg with a data object that carries only a followings
 * count.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class UpdateUserdetailsModel {

    @SerializedName("data")
    public DataBean data;
    @SerializedName("errCode")
    public int errCode;
    @SerializedName("errMsg")
    public String errMsg;

    public static class DataBean {
        @SerializedName("followings")
        public int followings;
    }
}
