package com.tencent.component.utils.log;

import android.util.Log;

/** Stand-in for the plugin host's logger (outside SDK): writes to the Android log. */
public class LogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
