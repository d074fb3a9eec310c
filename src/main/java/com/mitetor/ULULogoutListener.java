/*
 * Callbacks for logout; the manager only ever calls onLogoutSuccess.
 */
package com.mitetor;

public interface ULULogoutListener {
    void onLogoutSuccess();

    void onLogoutFail(String msg);
}
