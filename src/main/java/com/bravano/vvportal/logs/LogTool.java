/*
 * Sends debug output to Android's log under two tags and prints stack traces, all gated by one
 * static flag set false.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

public class LogTool {
    private static boolean DEBUG = false;

    public static void i (String logStr) {

        if (DEBUG) Log.i("debug", logStr);
    }

    public static void error (Throwable t) {

        if (DEBUG) t.printStackTrace();
    }

    public static void vp (String logStr) {

        if (DEBUG) Log.i("video progress", logStr);
    }

}
