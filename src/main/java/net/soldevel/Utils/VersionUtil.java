/*
 * Decides whether the app must update by comparing a dotted version string from the server with
 * the fixed current version returned by getCurrentVersionSplit.
 */
package net.soldevel.Utils;

import android.text.TextUtils;

public class VersionUtil {

    private static final String SPLIT_SIGN = "\\.";

    public enum UpdateType {
        FORCE,
        REMIND,
        NO_UPDATE
    }

    /**
     * 是否需要更新
     *
     * @param response 比较者的版本号
     * @return 是否需要更新
     */
    public static boolean hasUpdate(String response) {
        UpdateType type = getUpdateType(response);
        return type == UpdateType.FORCE || type == UpdateType.REMIND;
    }

    /**
     * 返回更新类型
     *
     * @param response 比较者的版本号
     * @return 更新类型
     */
    public static UpdateType getUpdateType(String response) {
        // A null or empty response means no update.
        if (TextUtils.isEmpty(response)) {
            return UpdateType.NO_UPDATE;
        }

        String[] responseSplit = response.split(SPLIT_SIGN);
        String[] currentVersionSplit = getCurrentVersionSplit();

        // Major and minor are compared numerically. A newer major, or the same major with a newer
        // minor, gives FORCE. Against 3.11.0: 3.12.0 gives FORCE, 3.11.2 gives REMIND, and 3.10.9
        // or 2.20.0 give NO_UPDATE. The patch part is read only when major and minor match, and
        // Integer.valueOf throws NumberFormatException for any part that is not numeric.
        int major = Integer.valueOf(responseSplit[0]).compareTo(Integer.valueOf(currentVersionSplit[0]));
        int minor = Integer.valueOf(responseSplit[1]).compareTo(Integer.valueOf(currentVersionSplit[1]));
        if (major < 0 || major == 0 && minor <= 0) {
            if (major == 0 && minor == 0 && Integer.valueOf(responseSplit[2]) > Integer.valueOf(currentVersionSplit[2])) {
                return UpdateType.REMIND;
            }
            return UpdateType.NO_UPDATE;
        } else {
            return UpdateType.FORCE;
        }
    }

    private static String[] getCurrentVersionSplit() {
        return "3.11.0".split(SPLIT_SIGN);
    }
}
