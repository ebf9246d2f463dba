/*
 * Stand-in for the Unity player (the engine that loads this library), not the real one:
 * only the members that this library calls. A message to a script is written to the Android log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The running player activity; the player activity's onCreate sets it. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + methodName + ": " + message);
    }
}
