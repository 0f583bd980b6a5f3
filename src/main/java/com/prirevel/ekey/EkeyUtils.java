/*
 * Writes Android debug and error log lines under the tag "ekey", joining any number of arguments
 * into one message.
 */
package com.prirevel.ekey;

import android.util.Log;

public class EkeyUtils {

    private static final String TAG = "ekey";

    public static void d(Object... args) {
        Log.d(TAG, join(args));
    }

    public static void e(Object... args) {
        Log.e(TAG, join(args));
    }

    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        // A null varargs array gives an empty message; each null element appends "null".
        if (args != null) {
            for (Object arg : args) {
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
