/*
 * Wraps android.util.Log with level gates and a shared tag prefix. Each level has plain methods
 * and s-prefixed twins. The twins log only while mIsDebugMode is true, and then delegate to the
 * plain method of the same level. LEVEL is 0, the lowest level constant, so every `X >= LEVEL`
 * test passes and the plain methods always reach Log. mTagPrefix and mIsDebugMode are static, so
 * their settings apply to every caller in the process.
 */
package com.ix.r2.ruby.keyclient.util;

import android.util.Log;

public class LogUtils {

    public static final int VERBOSE = 0;

    public static final int DEBUG = 1;

    public static final int INFO = 2;

    public static final int WARN = 3;

    public static final int ERROR = 4;

    public static final int ASSERT = 5;

    /**
     * The threshold each level constant is compared against; raising it to WARN, for example,
     * would silence v, d and i along with their s twins.
     */
    public static final int LEVEL = 0;

    /**
     * Read on every s-method call, so a change takes effect immediately.
     */
    public static boolean mIsDebugMode = false;

    /**
     * Empty by default, so getTag yields the bare class name until setTagPrefix runs.
     */
    public static String mTagPrefix = "";

    /**
     * The private constructor leaves only static access.
     */
    private LogUtils() {

    }

    /**
     * With prefix "Key_" and DataUtil.class, this returns "Key_DataUtil".
     */
    public static String getTag(Class<?> clazz) {
        return mTagPrefix + clazz.getSimpleName();
    }

    public static void setDebugModeEnabled(boolean enable) {
        // Logged directly through Log with a fixed tag, bypassing both the prefix and the debug
        // gate.
        Log.d("LogUtils", "setDebugModeEnabled: enable = " + enable);
        mIsDebugMode = enable;
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
     * Null leaves the current prefix unchanged. Otherwise an underscore is appended, so "Key"
     * becomes "Key_". A second call replaces the prefix rather than adding to it.
     */
    public static void setTagPrefix(String prefix){
        if (prefix == null){
            return;
        }
        mTagPrefix = prefix + "_";
    }

    public static String getTagPrefix(){
        return mTagPrefix;
    }

    public static void v(String tag, String msg) {
        if (VERBOSE >= LEVEL) {
            Log.v(tag, msg);
        }
    }

    public static void v(String tag, String msg, Throwable tr) {
        if (VERBOSE >= LEVEL) {
            Log.v(tag, msg, tr);
        }
    }

    /**
     * If format and args do not match, String.format throws instead of logging.
     */
    public static void v(String tag, String format, Object... args) {
        if (VERBOSE >= LEVEL) {
            Log.v(tag, String.format(format, args));
        }
    }

    /**
     * Debug-only twin of v; nothing is logged while mIsDebugMode is false.
     */
    public static void sv(String tag, String msg) {
        if (mIsDebugMode && VERBOSE >= LEVEL) {
            v(tag, msg);
        }
    }

    public static void sv(String tag, String msg, Throwable tr) {
        if (mIsDebugMode && VERBOSE >= LEVEL) {
            v(tag, msg, tr);
        }
    }

    public static void sv(String tag, String format, Object... args) {
        if (mIsDebugMode && VERBOSE >= LEVEL) {
            // Formats here and then calls the two-argument v, so a '%' in the formatted message is
            // not read as a format a second time.
            v(tag, String.format(format, args));
        }
    }

    public static void d(String tag, String msg) {
        if (DEBUG >= LEVEL) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        if (DEBUG >= LEVEL) {
            Log.d(tag, msg, tr);
        }
    }

    public static void d(String tag, String format, Object... args) {
        if (DEBUG >= LEVEL) {
            Log.d(tag, String.format(format, args));
        }
    }

    public static void sd(String tag, String msg) {
        if (mIsDebugMode && DEBUG >= LEVEL) {
            d(tag, msg);
        }
    }

    public static void sd(String tag, String msg, Throwable tr) {
        if (mIsDebugMode && DEBUG >= LEVEL) {
            d(tag, msg, tr);
        }
    }

    public static void sd(String tag, String format, Object... args) {
        if (mIsDebugMode && DEBUG >= LEVEL) {
            d(tag, String.format(format, args));
        }
    }

    public static void i(String tag, String msg) {
        if (INFO >= LEVEL) {
            Log.i(tag, msg);
        }
    }

    public static void i(String tag, String msg, Throwable tr) {
        if (INFO >= LEVEL) {
            Log.i(tag, msg, tr);
        }
    }

    public static void i(String tag, String format, Object... args) {
        if (INFO >= LEVEL) {
            Log.i(tag, String.format(format, args));
        }
    }

    public static void si(String tag, String msg) {
        if (mIsDebugMode && INFO >= LEVEL) {
            i(tag, msg);
        }
    }

    public static void si(String tag, String msg, Throwable tr) {
        if (mIsDebugMode && INFO >= LEVEL) {
            i(tag, msg, tr);
        }
    }

    public static void si(String tag, String format, Object... args) {
        if (mIsDebugMode && INFO >= LEVEL) {
            i(tag, String.format(format, args));
        }
    }

    public static void w(String tag, String msg) {
        if (WARN >= LEVEL) {
            Log.w(tag, msg);
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (WARN >= LEVEL) {
            Log.w(tag, msg, tr);
        }
    }

    public static void w(String tag, String format, Object... args) {
        if (WARN >= LEVEL) {
            Log.w(tag, String.format(format, args));
        }
    }

    public static void sw(String tag, String msg) {
        if (mIsDebugMode && WARN >= LEVEL) {
            w(tag, msg);
        }
    }

    public static void sw(String tag, String msg, Throwable tr) {
        if (mIsDebugMode && WARN >= LEVEL) {
            w(tag, msg, tr);
        }
    }

    public static void sw(String tag, String format, Object... args) {
        if (mIsDebugMode && WARN >= LEVEL) {
            w(tag, String.format(format, args));
        }
    }

    public static void e(String tag, String msg) {
        if (ERROR >= LEVEL) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (ERROR >= LEVEL) {
            Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String format, Object... args) {
        if (ERROR >= LEVEL) {
            Log.e(tag, String.format(format, args));
        }
    }

    public static void se(String tag, String msg) {
        if (mIsDebugMode && ERROR >= LEVEL) {
            e(tag, msg);
        }
    }

    public static void se(String tag, String msg, Throwable tr) {
        if (mIsDebugMode && ERROR >= LEVEL) {
            e(tag, msg, tr);
        }
    }

    public static void se(String tag, String format, Object... args) {
        if (mIsDebugMode && ERROR >= LEVEL) {
            e(tag, String.format(format, args));
        }
    }

    /**
     * wtf logs at the ASSERT level and has no debug-only twin.
     */
    public static void wtf(String tag, String msg) {
        if (ASSERT >= LEVEL) {
            Log.wtf(tag, msg);
        }
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (ASSERT >= LEVEL) {
            Log.wtf(tag, msg, tr);
        }
    }

    public static void wtf(String tag, String format, Object... args) {
        if (ASSERT >= LEVEL) {
            Log.wtf(tag, String.format(format, args));
        }
    }
}
