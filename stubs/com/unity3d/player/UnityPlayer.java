/*
 * Stand-in for Unity's UnityPlayer (Unity is an engine and is not rebuilt here): it holds the
 * current activity and, in place of delivering to a C# object, prints each message and keeps it in
 * sentMessages for the example and the tests to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String[]> sentMessages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + "(" + message + ")");
        sentMessages.add(new String[]{gameObject, method, message});
    }
}
