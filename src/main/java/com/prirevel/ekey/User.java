/*
 * Keeps the login session and a locally stored serial number in one private SharedPreferences
 * file, through static helpers that each take a Context. The access token, the refresh token and
 * its expiry seconds sit under separate keys, and clearing the token removes all three together.
 * Every write uses apply, so the change is queued to disk asynchronously rather than committed
 * before the call returns.
 */
package com.prirevel.ekey;

import android.content.Context;
import android.content.SharedPreferences;

public class User {
    private static final String SHARED_PREFERENCE_ID = "com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID";
    private static final String AUTHENTICATION_TOKEN = "com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_TOKEN";
    private static final String AUTHENTICATION_REFRESH_TOKEN = "com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_REFRESH_TOKEN";
    private static final String AUTHENTICATION_TIME_EXPIRES = "com.welviro.ekey.ApiV3.ServerV3Async.AUTHENTICATION_TIME_EXPIRES";
    private static final String LOCAL_SERIAL_NUMBER = "com.welviro.ekey.ApiV3.ServerV3Async.localserialnumber";

    /**
     * Gives null both when context is null and when no token was ever saved, so callers must treat
     * null as having no token.
     */
    public static String getAuthenticationToken(Context context) {
        if (context != null)
            return context.getSharedPreferences(SHARED_PREFERENCE_ID, 0).getString(AUTHENTICATION_TOKEN, null);
        else return null;
    }

    /**
     * Returns the same fixed default for a null context and for a missing value, so callers cannot
     * tell the two cases apart.
     */
    public static String getLocalSerialNumber(Context context) {
        if (context != null)
            return context.getSharedPreferences(SHARED_PREFERENCE_ID, 0).getString(LOCAL_SERIAL_NUMBER, "00:00:00:00:00:00");
        else return "00:00:00:00:00:00";
    }

    /**
     * Unlike the getters, the save and clear helpers use context without a null check and throw
     * NullPointerException on null.
     */
    public static void saveSerialNumber(Context context, String serialnumber) {
        SharedPreferences editor = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        editor.edit().putString(LOCAL_SERIAL_NUMBER, serialnumber).apply();
    }

    public static void clearLocalSerialNumber(Context context) {
        SharedPreferences editor = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        editor.edit().remove(LOCAL_SERIAL_NUMBER).apply();
    }

    public static void saveAuthenticationToken(Context context, String authenticationToken) {
        SharedPreferences editor = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        editor.edit().putString(AUTHENTICATION_TOKEN, authenticationToken).apply();
    }

    /**
     * One edit removes access token, refresh token and expiry, so this call leaves no partial
     * session behind.
     */
    public static void clearAuthenticationToken(Context context){
        SharedPreferences editor = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        editor.edit().remove(AUTHENTICATION_TOKEN).remove(AUTHENTICATION_REFRESH_TOKEN).remove(AUTHENTICATION_TIME_EXPIRES).apply();
    }

    /**
     * Stores the String argument under the refresh-token key and expirationseconds as an int under
     * the expiry key.
     */
    public static void SaveRefreshTokenAndExpirationTime(Context context, String authenticationToken, int expirationseconds) {
        SharedPreferences editor = context.getSharedPreferences(SHARED_PREFERENCE_ID, 0);
        editor.edit().putString(AUTHENTICATION_REFRESH_TOKEN, authenticationToken).putInt(AUTHENTICATION_TIME_EXPIRES, expirationseconds).apply();
    }

    public static String getAuthenticationRefreshToken(Context context) {
        if (context != null)
            return context.getSharedPreferences(SHARED_PREFERENCE_ID, 0).getString(AUTHENTICATION_REFRESH_TOKEN, null);
        else return null;
    }
}
