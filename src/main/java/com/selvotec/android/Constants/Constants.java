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

    /**
     * These static methods only pass through to AppUtils, so callers can use this class name.
     */
    public static String deviceId(Context context) {
        return AppUtils.getAndroidId(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return AppUtils.isNetworkConnected(context);
    }

    public static boolean isValidEmail(String email) {
        return AppUtils.isValidEmail(email);
    }

    /**
     * The progress dialog of AppUtils, for screens that hold a Constants instance.
     */
    private AppUtils appUtils;

    /**
     * Each instance owns its own AppUtils made from this context, and the progress calls go to it.
     */
    public Constants(Context context) {
        appUtils = new AppUtils(context);
    }

    public void showProgress(boolean cancelable) {
        appUtils.showProgress(cancelable);
    }

    public void hideProgressDialog() {
        appUtils.hideProgress();
    }
}
