/*
 * Thin wrappers that pass error and verbose messages straight to android.util.Log.
 */
package org.ralsavik.log;

import android.util.Log;

public class DebugLogger {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
