/*
 * Gson shape of a reply with errCode, errMsg and a data object whose only field is the integer
 * followings.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

public class FtueUpdateprofilemodel {

    @SerializedName(value = "data")
    public DataBean data;
    @SerializedName(value = "errCode")
    public int errCode;
    @SerializedName(value = "errMsg")
  public String errMsg;

    public static class DataBean {

        @SerializedName(value = "followings")
      public int followings;
    }
}
