/*
 * Gson shape for a reply of errCode, errMsg and data.result, a list of entries that each hold a
 * String id and name. An absent result leaves the list null.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Countrystatemodel {

    @SerializedName(value = "data")
    public DataBean data;
    @SerializedName(value = "errCode")
    public int errCode;
    @SerializedName(value = "errMsg")
    public String errMsg;

    public static class DataBean {
        @SerializedName(value = "result")
        public List<ResultBean> result;

        public static class ResultBean {

            @SerializedName(value = "id")
          public String id;
            @SerializedName(value = "name")
          public String name;
        }
    }
}
