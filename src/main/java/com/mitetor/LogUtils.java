/*
 * One shared instance that passes messages to android.util.Log at debug or info level.
 */
package com.mitetor;

import android.util.Log;

public class LogUtils {
    private static final LogUtils instance = new LogUtils();

    public static LogUtils getInstance() {
        return instance;
    }

    public void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
