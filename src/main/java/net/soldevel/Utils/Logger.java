/*
 * A logging facade in which every public method ends in print, with a level, a tag and a message.
 * The plain methods use a fixed default tag, and the one-letter methods take a tag. The exception
 * overloads pass the throwable's text and then one entry per stack frame. api splits long strings
 * into pieces. The trace methods t share static state, the start time per tag and the time of the
 * last trace, to report elapsed milliseconds.
 */
package net.soldevel.Utils;

import java.util.HashMap;
import java.util.Map;

public class Logger {

    private final static String TAG_API_RESPONSE = "api_response";
    private static final String DEFAULT_TAG = "qqqq";

    public static final int INFO = 0;
    public static final int WARN = 1;
    public static final int DEBUG = 2;
    public static final int ERROR = 3;

    private static final int LOG_LEVEL = INFO;

    /**
     * At 0, getCallerMessage returns an empty string at once.
     */
    private static final int SHOW_CALLER_COUNT = 0;

    /**
     * Piece length used by api.
     */
    private static final int MAX_STRING_SIZE = 3000;

    /**
     * Start time per tag, written by t for any event other than END and read on END; one static
     * map shared by every caller.
     */
    private static final Map<String, Long> traceMAP = new HashMap<>();
    /**
     * Time of the last trace call; it is the fallback start for an END whose tag has no recorded
     * start.
     */
    private static long sLastPrintTime = System.currentTimeMillis();

    /**
     * Formats a frame as SimpleName.method():line, for example Foo.bar():12 for a frame in
     * com.x.Foo.
     */
    private static String getStackTraceMessage(StackTraceElement el) {
        String classFullName = el.getClassName();
        String className = classFullName.substring(classFullName.lastIndexOf(".") + 1);
        return className + "." + el.getMethodName() + "()" + ":" + el.getLineNumber();
    }

    public static void debug(String message) {
        print(DEBUG, DEFAULT_TAG, message);
    }

    public static void debug(Object obj) {
        String message;
        if (obj == null) {
            message = "null";
        } else {
            message = obj.toString();
        }
        print(DEBUG, DEFAULT_TAG, message);
    }

    /**
     * Joins the non-null items with a single backslash and drops the trailing one, so (a, null, b)
     * gives a\b. All-null items give an empty message, and an empty or null array gives null.
     */
    public static void debug(Object... objs) {
        if ((objs != null) && (objs.length > 0)) {
            StringBuilder stringBuilder = new StringBuilder();
            for (Object obj : objs) {
                if (obj != null) {
                    stringBuilder.append(obj.toString());
                    stringBuilder.append("\\");
                }
            }
            if (stringBuilder.length() > 0) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
            print(DEBUG, DEFAULT_TAG, stringBuilder.toString());
        } else {
            print(DEBUG, DEFAULT_TAG, "null");
        }
    }

    public static void info(String message) {
        print(INFO, DEFAULT_TAG, message);
    }

    public static void info(Object obj) {
        String message;
        if (obj == null) {
            message = "null";
        } else {
            message = obj.toString();
        }
        print(INFO, DEFAULT_TAG, message);
    }

    public static void error(String message) {
        print(ERROR, DEFAULT_TAG, message);
    }

    public static void error(Object obj) {
        String message;
        if (obj == null) {
            message = "null";
        } else {
            message = obj.toString();
        }
        print(ERROR, DEFAULT_TAG, message);
    }

    public static void d() {
        print(DEBUG, DEFAULT_TAG, null);
    }

    public static void d(String tag) {
        print(DEBUG, tag, null);
    }

    public static void d(String tag, String message) {
        print(DEBUG, tag, message);
    }

    public static void i() {
        print(INFO, DEFAULT_TAG, null);
    }

    public static void i(String tag) {
        print(INFO, tag, null);
    }

    public static void i(String tag, String message) {
        print(INFO, tag, message);
    }

    public static void w() {
        print(WARN, DEFAULT_TAG, null);
    }

    public static void w(String tag) {
        print(WARN, tag, null);
    }

    public static void w(String tag, Object obj) {
        String message;
        if (obj == null) {
            message = "null";
        } else {
            message = obj.toString();
        }
        print(WARN, tag, message);
    }

    public static void w(String tag, String message) {
        print(WARN, tag, message);
    }

    public static void e() {
        print(ERROR, DEFAULT_TAG, null);
    }

    public static void e(String tag) {
        print(ERROR, tag, null);
    }

    public static void e(String tag, String message) {
        print(ERROR, tag, message);
    }

    /**
     * Each exception overload sends e.toString() and then each stack frame as its own ERROR entry;
     * a null e throws NullPointerException.
     */
    public static void exception(String tag, Exception e) {
        print(ERROR, tag, e.toString());
        StackTraceElement[] el = e.getStackTrace();
        for (StackTraceElement elInfo : el) {
            print(ERROR, tag, elInfo.toString());
        }
    }

    public static void exception(Exception e) {
        print(ERROR, DEFAULT_TAG, e.toString());
        StackTraceElement[] el = e.getStackTrace();
        for (StackTraceElement elInfo : el) {
            print(ERROR, DEFAULT_TAG, elInfo.toString());
        }
    }

    public static void exception(String tag, Error e) {
        print(ERROR, tag, e.toString());
        StackTraceElement[] el = e.getStackTrace();
        for (StackTraceElement elInfo : el) {
            print(ERROR, tag, elInfo.toString());
        }
    }

    public static void exception(Error e) {
        print(ERROR, DEFAULT_TAG, e.toString());
        StackTraceElement[] el = e.getStackTrace();
        for (StackTraceElement elInfo : el) {
            print(ERROR, DEFAULT_TAG, elInfo.toString());
        }
    }

    public static void exception(Throwable e) {
        print(ERROR, DEFAULT_TAG, e.toString());
        StackTraceElement[] el = e.getStackTrace();
        for (StackTraceElement elInfo : el) {
            print(ERROR, DEFAULT_TAG, elInfo.toString());
        }
    }

    /**
     * On END, the elapsed time is measured from this tag's start, or from the last trace of any
     * tag if the tag has none. On START only the start is recorded and no elapsed time is shown.
     * For example, START at 1000 and END at 1250 give waste 250. The start entry stays in the map
     * after END.
     */
    public static void t(String tag, EventType eventType) {
        long cur = System.currentTimeMillis();
        long waste = -1;
        if (eventType == EventType.END) {
            waste = cur - ((traceMAP.containsKey(tag)) ? traceMAP.get(tag) : sLastPrintTime);
        } else {
            traceMAP.put(tag, cur);
        }
        if (waste < 0) {
            d("Trace", tag + "\t" + eventType + "" + "\ttime:" + System.currentTimeMillis());
        } else {
            d("Trace", tag + "\t" + eventType + "" + "\ttime:" + System.currentTimeMillis() + "\twaste:" + waste);
        }
        sLastPrintTime = cur;
    }

    /**
     * Reports the time since the previous trace call of any kind, then resets that mark.
     */
    public static void t() {
        long cur = System.currentTimeMillis();
        long waste = (cur - sLastPrintTime);
        d("Trace", "\t" + "" + "\ttime:" + System.currentTimeMillis() + "\twaste:" + waste);
        sLastPrintTime = cur;
    }

    public enum EventType {
        START, END,;
    }

    /**
     * Prints 3000-character pieces. Once a piece ends past 15000, it jumps to the piece starting
     * two below length/3000, or goes on in order if that piece was already printed, and continues
     * to the end. For 100000 characters it prints 0–18000,
     * then 93000–100000. Up to 15000 characters print once, in order. An empty string prints one
     * empty piece.
     */
    public static void api(String string) {
        int index = 0;
        boolean firstPrint = true;
        // A null string throws NullPointerException on the first substring.
        do {
            int end = index + MAX_STRING_SIZE;
            // The clamp keeps the last piece within the string.
            d(TAG_API_RESPONSE, string.substring(index,
                    (end > string.length()) ? string.length() : end));
            if ((end > 5 * MAX_STRING_SIZE) && firstPrint) {
                index = Math.max(end, (string.length() / MAX_STRING_SIZE - 2) * MAX_STRING_SIZE);
                firstPrint = false;
            } else {
                index = end;
            }
        } while (index < string.length());

    }

    /**
     * Lists frames starting at index 4, up to SHOW_CALLER_COUNT of them, joined by << and ended
     * with ||; with the count at 0 the early return makes it empty.
     */
    private static String getCallerMessage(StackTraceElement[] els) {
        StringBuilder result = new StringBuilder("Called by  ");
        if (SHOW_CALLER_COUNT <= 0) {
            return "";
        }
        for (int index = 4; index < 4 + SHOW_CALLER_COUNT; index++) {
            if ((index + 1) >= els.length) {
                break;
            }
            result.append(getStackTraceMessage(els[index]));
            if ((index + 1) < (4 + SHOW_CALLER_COUNT)) {
                result.append(" << ");
            }
        }
        result.append(" || ");
        return result.toString();
    }

    /**
     * Every log call ends here; content is null when it comes from the overloads that take no
     * message.
     */
    private static void print(int level, String tag, String content) {
    }
}
