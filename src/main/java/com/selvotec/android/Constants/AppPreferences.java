/*
 * Static helpers over one private SharedPreferences file. They read and write booleans and ints
 * directly. Strings go through UtilsKt.encryptAes before storage and decryptAes after reading.
 * saveAccountState wipes the file but keeps the key pair and four flags.
 */
package com.selvotec.android.Constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.selvotec.android.utils.UtilsKt;

public class AppPreferences {
    /**
     * Every method reads and writes this one preference file in private mode.
     */
    private static String prefsName = "my_app_shared_prefs";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName,Context.MODE_PRIVATE);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * getBoolean2 under the name some callers use.
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean2(context, key);
    }

    public static boolean getBoolean2(Context context, String key){
        // A missing key reads as false, so it looks the same as a stored false.
        return getPrefs(context).getBoolean(key, false);
    }

    public static boolean getBooleanWithDefault(Context context, String key, boolean defaultValue){
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    public static void setEncryptedString(Context context, String key, String value) {
        // A null value is stored as an encrypted empty string, since the value is always passed to
        // encryptAes.
        if(value == null) {
            value = "";
        }
        getPrefs(context).edit().putString(key, UtilsKt.encryptAes(value)).apply();
    }

    public static String getEncryptedString(Context context, String key){
        return UtilsKt.decryptAes(getPrefs(context).getString(key, ""));
    }

    public static String getEncryptedStringWithDefault(Context context, String key, String defaultValue){
        // The default is encrypted first so it goes through the same decryptAes call as a stored
        // value.
        defaultValue  = UtilsKt.encryptAes(defaultValue);
        return UtilsKt.decryptAes(getPrefs(context).getString(key, defaultValue));
    }

    public static void setInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt2(Context context, String key){
        // A missing key reads as -1, so a stored -1 looks the same as an absent entry.
        return getPrefs(context).getInt(key, -1);
    }

    public static int getInt(Context context, String key){
        return getInt2(context, key);
    }

    public static int getIntWithDefault(Context context, String key, int defaultValue){
        return getPrefs(context).getInt(key, defaultValue);
    }

    public static boolean isPrivateAccount(Context context) {
        // Only a stored 1 means private; a missing key reads as 0 and gives false.
        return (getIntWithDefault(context, "preference_private_account", 0) == 1);
    }

    public static void saveAccountState(Context context) {
        // The values kept are read before the clear, because they would be gone afterwards. The
        // strings come back decrypted, so they are encrypted again on write.
        String publicKey = getEncryptedString(context, "public_key");
        String privateKey = getEncryptedString(context, "private_key");

        boolean isHashTag = getBooleanWithDefault(context, "isHashTag", false);
        boolean isExchange = getBooleanWithDefault(context, "isExchange", false);
        boolean isWithDraw = getBooleanWithDefault(context, "isWithDraw", false);
        boolean isDeposit = getBooleanWithDefault(context, "is_deposit", false);

        // Editor.clear is applied before the puts of the same edit, so only these six entries
        // remain. Flags that were missing are written back as false.
        getPrefs(context).edit().clear()
                .putString("public_key", UtilsKt.encryptAes(publicKey))
                .putString("private_key", UtilsKt.encryptAes(privateKey))
                .putBoolean("isHashTag", isHashTag)
                .putBoolean("isExchange", isExchange)
                .putBoolean("isWithDraw", isWithDraw)
                .putBoolean("is_deposit", isDeposit)
                .apply();
    }
}
