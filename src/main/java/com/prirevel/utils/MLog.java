/*
 * Writes to android.util.Log under one fixed tag at info, error and debug level, building each
 * message by appending the arguments one after another with no separator, so callers pass text and
 * values without formatting them. whoCalledMe walks the current thread's stack trace to name a
 * calling frame for such messages.
 */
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
        // Locate whoCalledMe; the next frame is the method asking, the one after that its caller
        int self = 0;
        // The search goes by class and method name rather than a fixed index, because the frames
        // above whoCalledMe (getStackTrace itself and any runtime frames) can differ in number
        // between runtimes.
        while (self < trace.length && !(MLog.class.getName().equals(trace[self].getClassName())
                && "whoCalledMe".equals(trace[self].getMethodName()))) {
            self++;
        }
        // When whoCalledMe is not found, self ends at trace.length, so this test holds and
        // "unknown" is returned instead of reading past the array.
        if (trace.length < self + 3) {
            return "unknown";
        }
        StackTraceElement caller = trace[self + 2];
        return caller.getClassName() + "." + caller.getMethodName() + "(" + caller.getFileName() + ":" + caller.getLineNumber() + ")";
    }

    /**
     * A null varargs array gives an empty message; a null element is appended as the text "null".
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
