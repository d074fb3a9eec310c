/*
 * Sends a MessageType to the game object, with the constant's name as the method. A null message
 * becomes "", so a logout arrives as SDKCallback.ON_LOGOUT().
 */
package com.zhwq.mu;

import com.unity3d.player.UnityPlayer;

/**
 * Hands messages to the game: the game object GAME_OBJECT has one method for each MessageType.
 */
public class U3DInterface {
    public static final String GAME_OBJECT = "SDKCallback";

    public static void SendMessage(MessageType type, String message) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, type.name(), message == null ? "" : message);
    }
}
