package com.valmeza.livingdetection;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Finds the video the liveness screen recorded for a token: files/ldt_video/<sha256 of token>.mp4.
 */
public class EsVideoManager {
    private static final String VIDEO_DIR = "ldt_video";

    /**
     * Returns null when no video was recorded for this token.
     */
    public static File getLDTVideo(Context context, String token) {
        if (context == null || token == null) {
            return null;
        }
        File file = new File(new File(context.getFilesDir(), VIDEO_DIR), sha256Hex(token) + ".mp4");
        return file.exists() ? file : null;
    }

    private static String sha256Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
