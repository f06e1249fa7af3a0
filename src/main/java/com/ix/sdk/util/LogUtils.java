/*
 * Static logging helpers wrapping android.util.Log at six levels, each in plain, Throwable and
 * format-string forms. Methods whose names start with s log only while mIsDebugMode is on. The d
 * and e families print to standard output instead of Log while mIsMockupMode is set. Tags can be
 * built from a shared prefix through getTag.
 */
package com.ix.sdk.util;

import android.util.Log;

public class LogUtils {

    public static final int LEVEL = 0;
    public static final int VERBOSE = 0;
    public static final int DEBUG = 1;
    public static final int INFO = 2;
    public static final int WARN = 3;
    public static final int ERROR = 4;
    public static final int ASSERT = 5;

    /**
     * Either empty or a caller-supplied prefix ending in an underscore, shared by every getTag
     * call.
     */
    public static String mTagPrefix = "";
    public static boolean mIsDebugMode = false;
    /**
     * Only the d and e families check this; v, i, w and wtf always go to android.util.Log.
     */
    public static boolean mIsMockupMode = false;

    //prevent this class from instantiate.
    private LogUtils(){}

    /**
     * With the prefix set to Key, LogUtils.class gives Key_LogUtils.
     */
    public static String getTag(Class<?> clz) {
        return mTagPrefix + clz.getSimpleName();
    }

    public static void setDebugModeEnabled(boolean flag) {
        // Logged straight through android.util.Log, so it bypasses both the debug gate and mockup
        // mode.
        android.util.Log.d("LogUtils", "setDebugModeEnabled: enable = " + flag);
        mIsDebugMode = flag;
    }

    public static boolean isDebugMode() {
        return mIsDebugMode;
    }

    /**
     * A null prefix keeps the current one; otherwise an underscore is appended, so
     * setTagPrefix("Key") makes getTag return Key_ followed by the class name.
     */
    public static void setTagPrefix(String prefix) {
        if (prefix == null) {
            return;
        }
        mTagPrefix = prefix + "_";
    }

    public static String getTagPrefix() {
        return mTagPrefix;
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void v(String tag, String msg, Throwable tr) {
        android.util.Log.v(tag, msg, tr);
    }

    /**
     * Formats eagerly, so a pattern that does not match its arguments throws from String.format. A
     * Throwable passed as the third argument selects the Throwable overload instead of this one.
     */
    public static void v(String tag, String msg, Object ... objs) {
        v(tag, String.format(msg, objs));
    }

    public static void sv(String tag, String msg) {
        // Every s-prefixed method is gated the same way, so nothing is logged while debug mode is
        // off.
        if(mIsDebugMode) {
            v(tag, msg);
        }
    }

    public static void sv(String tag, String msg, Throwable tr) {
        if(mIsDebugMode) {
            v(tag, msg, tr);
        }
    }

    /**
     * The pattern is formatted only when debug mode is on. The result goes to the two-String
     * overload, so percent signs in it are not formatted again.
     */
    public static void sv(String tag, String msg, Object ... objs) {
        if(mIsDebugMode) {
            v(tag, String.format(msg, objs));
        }
    }

    public static void d(String tag, String msg) {
        if (mIsMockupMode) {
            System.out.println(tag + ": " + msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    /**
     * In mockup mode the throwable is not printed, only the tag and message.
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (mIsMockupMode) {
            System.out.println(tag + ": " + msg);
        } else {
            android.util.Log.d(tag, msg, tr);
        }
    }

    /**
     * Formats before choosing the output, so both paths print the same text.
     */
    public static void d(String tag, String msg, Object ... objs) {
        msg = String.format(msg, objs);
        if (mIsMockupMode) {
            System.out.println(tag + ": " + msg);
        } else {
            android.util.Log.d(tag, msg);
        }
    }

    public static void sd(String tag, String msg) {
        if(mIsDebugMode) {
            d(tag, msg);
        }
    }

    public static void sd(String tag, String msg, Throwable tr) {
        if(mIsDebugMode) {
            d(tag, msg, tr);
        }
    }

    public static void sd(String tag, String msg, Object ... objs) {
        if(mIsDebugMode) {
            d(tag, String.format(msg, objs));
        }
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void i(String tag, String msg, Object ... objs) {
        i(tag, String.format(msg, objs));
    }

    public static void si(String tag, String msg) {
        if(mIsDebugMode) {
            i(tag, msg);
        }
    }

    public static void si(String tag, String msg, Throwable tr) {
        if(mIsDebugMode) {
            i(tag, msg, tr);
        }
    }

    public static void si(String tag, String msg, Object ... objs) {
        if(mIsDebugMode) {
            i(tag, String.format(msg, objs));
        }
    }

    /**
     * Always goes to android.util.Log, even in mockup mode.
     */
    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void w(String tag, String msg, Object ... objs) {
        w(tag, String.format(msg, objs));
    }

    public static void sw(String tag, String msg) {
        if(mIsDebugMode) {
            w(tag, msg);
        }
    }

    public static void sw(String tag, String msg, Throwable tr) {
        if(mIsDebugMode) {
            w(tag, msg, tr);
        }
    }

    public static void sw(String tag, String msg, Object ... objs) {
        if(mIsDebugMode) {
            w(tag, String.format(msg, objs));
        }
    }

    public static void e(String tag, String msg) {
        if (mIsMockupMode) {
            System.out.println(tag + ": " + msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (mIsMockupMode) {
            System.out.println(tag + ": " + msg);
        } else {
            android.util.Log.e(tag, msg, tr);
        }
    }

    public static void e(String tag, String msg, Object ... objs) {
        msg = String.format(msg, objs);
        if (mIsMockupMode) {
            System.out.println(tag + ": " + msg);
        } else {
            android.util.Log.e(tag, msg);
        }
    }

    public static void se(String tag, String msg) {
        if(mIsDebugMode) {
            e(tag, msg);
        }
    }

    public static void se(String tag, String msg, Throwable tr) {
        if(mIsDebugMode) {
            e(tag, msg, tr);
        }
    }

    public static void se(String tag, String msg, Object ... objs) {
        if(mIsDebugMode) {
            e(tag, String.format(msg, objs));
        }
    }

    /**
     * Passes straight through to Log.wtf, with no debug gate or mockup check.
     */
    public static void wtf(String tag, String msg) {
        android.util.Log.wtf(tag, msg);
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        android.util.Log.wtf(tag, msg, tr);
    }

    public static void wtf(String tag, String msg, Object ... objs) {
        wtf(tag, String.format(msg, objs));
    }
}
