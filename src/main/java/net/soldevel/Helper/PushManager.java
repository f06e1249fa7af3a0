/*
 * Reads the two push identifiers the app needs: the device registration ID from the JPush SDK,
 * with a null or empty result turned into "", and the app key from the manifest meta-data entry
 * named by JPUSH_APPKEY, looked up through the application context. If the package lookup fails,
 * the error is logged and "" is returned; a missing entry yields null, as Bundle.getString does.
 */
package net.soldevel.Helper;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import net.soldevel.MainApplication;
import net.soldevel.Utils.Logger;

public class PushManager {
    public static final String JPUSH_APPKEY = "JPUSH_APPKEY";                       // Manifest meta-data 中 AppKey 的 Key 值

    public static String getRegistrationId(Context context) {
        String rid = JPushInterface.getRegistrationID(context);
        if (TextUtils.isEmpty(rid)) {
            return "";
        }

        return rid;
    }

    public static String getAppKey() {
        String AppKey = "";

        try {
            ApplicationInfo appInfo = MainApplication.getAppContext().getPackageManager()
                    .getApplicationInfo(MainApplication.getAppContext().getPackageName(), PackageManager.GET_META_DATA);

            AppKey = appInfo.metaData.getString(JPUSH_APPKEY);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.exception(e);
        }

        return AppKey;
    }
}
