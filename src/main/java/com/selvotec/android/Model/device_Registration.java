package com.selvotec.android.Model;

import com.google.gson.a.c;

/**
 * Only errCode and errMsg carry content; the data body maps no fields.
 */
public class device_Registration {

    @c(a = "data")
    public DataBean data;
    @c(a = "errCode")
    public int errCode;
    @c(a = "errMsg")
    public String errMsg;

    /**
     * Empty on purpose, so Gson ignores every key inside data.
     */
    public static class DataBean {

    }
}
