/*
 * Callbacks for init; onInitFail gets a message such as "appId is empty".
 */
package com.mitetor;

public interface ULUInitListener {
    void onInitSuccess();

    void onInitFail(String msg);
}
