/*
 * Gson shape of a reply with only errCode and errMsg; absent keys leave 0 and null.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ForgorPasswordModel {

    @Expose
    @SerializedName(value = "errCode")
  public int errCode;

    @Expose
    @SerializedName(value = "errMsg")
  public String errMsg;

}
