package com.bridefen.banneradlibrary.util;

import android.content.Context;
import android.util.Log;

/**
 * Writes the library's messages to android.util.Log: under the given tag, or under the context's
 * package name.
 */
public class Logger {

    public static void logMessage(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logMessageWithContext(Context ctx, String msg) {
        Log.i(ctx.getPackageName(), msg);
    }
}
