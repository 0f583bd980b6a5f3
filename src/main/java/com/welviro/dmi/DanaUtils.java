/*
 * Sends messages to android.util.Log under the "dmi" tag at four levels, all through the same
 * join, so a message has no separator between its parts. It also turns byte arrays into hex text
 * for those messages.
 */
package com.welviro.dmi;

import android.util.Log;

/**
 * Logging for the DMI layer: the arguments are joined into one message.
 */
class DanaUtils {

    private static final String TAG = "dmi";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    static void i(Object... args) {
        Log.i(TAG, join(args));
    }

    static void e(Object... args) {
        Log.e(TAG, join(args));
    }

    static void d(Object... args) {
        Log.d(TAG, join(args));
    }

    static void v(Object... args) {
        Log.v(TAG, join(args));
    }

    /** Space-separated upper-case hex; null gives "null". */
    static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) {
            return "null";
        }
        // Each byte needs two digits and, except the first, one space, so three chars per byte is
        // always enough capacity.
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // The mask after the shift drops the sign extension: byte -1 shifts to -1, masks to 15
            // and prints "F", so it reads "FF".
            sb.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * A null varargs array gives an empty message; a null element is appended as "null".
     */
    private static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                sb.append(arg);
            }
        }
        return sb.toString();
    }
}
