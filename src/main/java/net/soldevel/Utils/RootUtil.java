/*
 * Reports whether the device looks rooted using three checks tried in order: build tags, a fixed
 * list of su and Superuser file paths, and running which su. isDeviceRooted stops at the first
 * check that finds something, so the file lookups and the process launch only happen when the
 * earlier checks find nothing.
 */
package net.soldevel.Utils;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Root detection: a test-keys build, an su binary or superuser app in the usual places, or an su
 * that the shell can find.
 */
public class RootUtil {

    /**
     * Each path is only tested for existence; one hit is enough.
     */
    private static final String[] SU_PATHS = {
            "/system/app/Superuser.apk",
            "/sbin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/system/sd/xbin/su",
            "/system/bin/failsafe/su",
            "/data/local/su",
            "/su/bin/su"
    };

    public static boolean isDeviceRooted() {
        return isTestKeysBuild() || hasSuFile() || canFindSuWithWhich();
    }

    private static boolean isTestKeysBuild() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, which counts as not a test-keys build.
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean hasSuFile() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static boolean canFindSuWithWhich() {
        Process process = null;
        try {
            // which is run by absolute path; if that binary is absent, exec throws and the result
            // is false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line, such as the path which prints, counts as found; no output makes
            // readLine return null.
            return reader.readLine() != null;
        } catch (Throwable t) {
            // Any failure, including errors, counts as not found instead of propagating.
            return false;
        } finally {
            if (process != null) {
                // The process is destroyed whether or not its output was read.
                process.destroy();
            }
        }
    }
}
