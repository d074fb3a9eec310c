/*
 * U3DInterface sends each constant's name as the method name, so renaming one changes the method
 * called.
 */
package com.zhwq.mu;

/**
 * The kinds of message the game receives from the Java side; each is the name of the game's method.
 */
public enum MessageType {
    ON_LOGIN,
    ON_LOGOUT
}
