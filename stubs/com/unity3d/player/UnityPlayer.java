// Stand-in for the Unity engine's player class: the engine is not part of this build. It keeps the
// current activity and logs each message that the Java side sends to the game's scripts.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Only logs; Unity delivers it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", "UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
