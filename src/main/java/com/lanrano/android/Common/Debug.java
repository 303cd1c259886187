package com.lanrano.android.Common;

/**
 * Logging entry points shared by every part of the plug-in, written over android.util.Log. A null
 * message is logged as "null".
 */
public class Debug {
    public static void Log(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void Error(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void Error(String tag, Throwable e) {
        android.util.Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
