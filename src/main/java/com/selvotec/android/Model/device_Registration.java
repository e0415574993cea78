/*
 * Gson envelope whose DataBean has no fields, so only errCode and errMsg carry any values.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class device_Registration {

    @SerializedName("data")
    public DataBean data;
    @SerializedName("errCode")
    public int errCode;
    @SerializedName("errMsg")
    public String errMsg;

    public static class DataBean {

    }
}
