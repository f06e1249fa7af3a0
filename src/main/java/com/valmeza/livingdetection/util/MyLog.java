/*
 * Wraps android.util.Log at debug, info and error levels under one tag, so the SDK's output
 * filters together.
 */
package com.valmeza.livingdetection.util;

import android.util.Log;

/**
 * The SDK's log.
 */
public class MyLog {
    private static final String TAG = "EsLivingDetection";

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
