/*
 * Stand-in for Unity's player. No engine runs here: each message meant for a game object is
 * logged under the tag "Unity", one line each, as GameObject.Method(message), so that a run or a
 * test can read what the game was sent.
 */
package com.unity3d.player;

import android.util.Log;

public final class UnityPlayer {
    public static final String TAG = "Unity";

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, gameObject + "." + method + "(" + message + ")");
    }
}
