/*
 * Wraps android.util.Log so that debug, error and warning messages are written only when
 * CommFuncs.isDebuggable is true; otherwise each call does nothing.
 */
package net.garralin.timer.Utils;

import android.util.Log;

public class AppLog
{
    public static void debug(String tag, String str)
    {
        if (CommFuncs.isDebuggable)
            Log.d(tag, str);
    }

    public static void error(String tag, String str)
    {
        if (CommFuncs.isDebuggable)
            Log.e(tag, str);
    }

    public static void warn(String tag, String str)
    {
        if (CommFuncs.isDebuggable)
            Log.w(tag, str);
    }
}
