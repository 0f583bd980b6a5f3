package com.prirevel.ekey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.UUID;

public class ServerUtils {

    private static final String SHARED_PREFERENCE_ID = "com.welviro.ekey.ApiV3.ServerV3Async.SHARED_PREFERENCE_ID";
    private static final String GCM_TOKEN = "com.welviro.ekey.ApiV3.ServerV3Async.GCM_TOKEN";
    private static final String PHONE_GUID = "com.welviro.ekey.ApiV3.ServerV3Async.PHONE_GUID";

    /**
     * A new mutable map on each call with the parameters every request of the app carries:
     * the platform and the app version.
     */
    public static HashMap<String, String> getGlobalOptionalParameters(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", "android");
        try {
            params.put("version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return params;
    }

    // The saved push registration token, or null when none was saved.
    public static String getGCMToken(Context context) {
        return context.getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE).getString(GCM_TOKEN, null);
    }

    // An id for this installation, made once and then kept.
    public static String getPhoneGUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCE_ID, Context.MODE_PRIVATE);
        String guid = preferences.getString(PHONE_GUID, null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            preferences.edit().putString(PHONE_GUID, guid).apply();
        }
        return guid;
    }
}
