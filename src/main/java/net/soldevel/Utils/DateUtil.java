package net.soldevel.Utils;

public class DateUtil {

    /**
     * The current Unix time in seconds (ten digits), as a string.
     */
    public static String getTenDate() {
        return String.valueOf(System.currentTimeMillis() / 1000);
    }
}
