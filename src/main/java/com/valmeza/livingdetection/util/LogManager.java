package com.valmeza.livingdetection.util;

import android.content.Context;

/**
 * Holds the log settings of the SDK: whether logs may be uploaded and the business id (the
 * current liveness token) they belong to.
 */
public class LogManager {
    private static Context context;
    private static boolean uploadLog;
    private static String businessId;

    public static void init(Context context, boolean isUploadLog) {
        LogManager.context = context;
        LogManager.uploadLog = isUploadLog;
    }

    public static void setBusinessId(String businessId) {
        LogManager.businessId = businessId;
    }
}
