/*
 * Stand-in for SafeDK's Logger (not served): writes each line to the Android log.
 */
package com.safedk.android.utils;

public class Logger {
    public static void d(String msg) {
        android.util.Log.d("SafeDK", msg);
    }
}
