package net.soldevel.Utils;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the server's dates (ISO-8601 with an offset, e.g. "2026-12-17T07:16:20Z"; "unset" is
 * "0001-01-01T00:00:00Z") and the date pickers' "year/month/day" text, and formats dates for
 * display in the device's time zone.
 */
public class DateFormatterUtil {

    private static final String[] PARSE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy/M/d"
    };

    public enum Formatter {
        DATE_SLASH("yyyy/MM/dd"),
        DATE_TIME_SLASH("yyyy/MM/dd HH:mm:ss"),
        DATE_HOUR_MINUTE_SLASH("yyyy/MM/dd HH:mm"),
        DATE_TIME_DASH("yyyy-MM-dd HH:mm:ss"),
        DATE_TIME_MILLISECOND_DASH("yyyy-MM-dd HH:mm:ss.SSS"),
        TIME("HH:mm");

        private final String mPattern;

        Formatter(String pattern) {
            mPattern = pattern;
        }
    }

    /**
     * Returns null when the text is empty or in none of the known formats.
     */
    public static Date getDate(String date) {
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        for (String pattern : PARSE_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException ignored) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * Returns "" when the server date cannot be parsed.
     */
    public static String getFormatterDate(String serverDate, Formatter formatter) {
        Date date = getDate(serverDate);
        return date == null ? "" : getFormatterDate(date, formatter);
    }

    public static String getFormatterDate(Date date, Formatter formatter) {
        return new SimpleDateFormat(formatter.mPattern, Locale.US).format(date);
    }

    /**
     * True for the server's "unset" date (year 0001-01-01) and for an empty date, as
     * CheckUtil.isValidDate reads them.
     */
    public static boolean isDefaultDate(String date) {
        return !CheckUtil.isValidDate(date);
    }
}
