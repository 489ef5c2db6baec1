package com.obsavik;

import android.util.Log;

/**
 * The project's log helper, on Android's Log. Calls without a tag log under TAG.
 */
public final class HLLog {
    private static final String TAG = "HLLog";

    public static void d(String tag, String msg) { Log.d(tag, msg); }
    public static void e(String tag, String msg) { Log.e(tag, msg); }

    public static void d(String msg) { d(TAG, msg); }
    public static void e(String msg) { e(TAG, msg); }
    public static void w(String msg) { Log.w(TAG, msg); }
}
