package com.valmeza.livingdetection.util;

public class StringUtil {
    /**
     * True for null, empty or whitespace only.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().isEmpty();
    }
}
