/*
 * Callbacks for login, run on the main thread with the user or a message.
 */
package com.mitetor;

public interface ULULoginListener {
    void onLoginSuccess(User user);

    void onLoginFail(String msg);
}
