package com.belrevan.coresdk.utils;

import android.util.Log;

import com.belrevan.coresdk.CoreException;

import java.util.Map;

/**
 * Logs each call's input and output to android.util.Log under the calling method's tag.
 */
public final class CoreLogUtils {
    public static void logInfoInput(String tag, Map<String, Object> inputParam) {
        Log.i(tag, "input: " + inputParam);
    }

    public static void logInfoOutput(String tag, String output) {
        Log.i(tag, "output: " + output);
    }

    public static void logErrorOutput(String tag, CoreException e) {
        Log.e(tag, "error: " + e.getNumber() + " " + e.getMessage());
    }

    /**
     * Names a method on the caller's stack as "Class.method": depth 0 is this method, 1 its caller,
     * 2 the caller's caller.
     */
    public static String getClassMethodName(Class<?> clazz, int depth) {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // stack[0] is Thread.getStackTrace itself
        return clazz.getSimpleName() + "." + stack[depth + 1].getMethodName();
    }
}
