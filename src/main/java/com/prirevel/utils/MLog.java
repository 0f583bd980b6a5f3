package com.prirevel.utils;

import android.util.Log;

public class MLog {

    private static final String TAG = "prirevel";

    public static void i(Object... args) {
        Log.i(TAG, join(args));
    }

    public static void e(Object... args) {
        Log.e(TAG, join(args));
    }

    public static void d(Object... args) {
        Log.d(TAG, join(args));
    }

    // The caller of the method that calls whoCalledMe, as "Class.method(File:line)".
    public static String whoCalledMe() {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 whoCalledMe, 2 the method asking, 3 its caller
        if (trace.length < 4) {
            return "unknown";
        }
        StackTraceElement caller = trace[3];
        return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }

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
