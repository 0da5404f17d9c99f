package com.bridefen.banneradlibrary.util;

import android.content.Context;

/**
 * Both methods ignore their arguments, so calls here print nothing.
 */
public class Logger {

    public static void logMessage(String tag, String msg) {
    }

    public static void logMessageWithContext(Context ctx, String msg) {
    }
}
