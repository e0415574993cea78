/*
 * Generic envelope for JSON replies read by Gson: an error code, a message and a payload of type
 * T. The errMsg field also accepts the key "message". The constants mark success (-1) and two
 * client-side failures that can be built with the two-argument constructor.
 */
package com.selvotec.android.Model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BaseResponse<T> {

    /**
     * Boxed Integer, unlike the int constants; comparing it with the int errCode unboxes it.
     */
    public static final  Integer SUCCESS_CODE = -1;
    public static final int NO_INTERNET = -100;
    public static final int INVALID_JSON = -120;

    @SerializedName( value = "errCode")
    public int errCode;

    @SerializedName( value = "errMsg" , alternate = {"message"})
    public String errMsg;


    @SerializedName( value = "data" )
    @Expose
    public T data;

    public BaseResponse(int errCode, String errMsg) {
        this.errCode = errCode;
        this.errMsg = errMsg;
    }

    public BaseResponse(int errCode, String errMsg, T data) {
        this.errCode = errCode;
        this.errMsg = errMsg;
        this.data = data;
    }

    public BaseResponse() {
    }

    @Override
    public String toString() {
        return "BaseResponse{" +
                "errCode=" + errCode +
                ", errMsg='" + errMsg + '\'' +
                ", data=" + data +
                '}';
    }


}
