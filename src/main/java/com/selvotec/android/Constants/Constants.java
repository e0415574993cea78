package com.selvotec.android.Constants;

import android.content.Context;

/**
 * The auth header name, and the device helpers callers reach under this name.
 */
public class Constants {
    /**
     * Name of the token header in responses and of the preference key the token is kept under.
     */
    public static final String X_AUTH_TOKEN = "x-auth-token";

    public static String deviceId(Context context) {
        return AppUtils.getAndroidId(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return AppUtils.isNetworkConnected(context);
    }
}
