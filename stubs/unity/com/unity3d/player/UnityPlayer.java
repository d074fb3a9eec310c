package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt here). It keeps the activity that
 * runs the game and, in place of the game, shows and keeps each message the Java side sends to it.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    /** What the game has received, as "object.method(message)". */
    public static final List<String> received = new ArrayList<>();

    /**
     * Unlike Unity, the message reaches no GameObject here; it is only recorded and printed.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        received.add(line);
        System.out.println("game receives: " + line);
    }
}
