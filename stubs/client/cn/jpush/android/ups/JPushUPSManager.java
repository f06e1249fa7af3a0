/*
 * Stand-in for the push service client's cn.jpush.android.ups.JPushUPSManager. The push service
 * is an outside service: registration happens on this device. The first registration makes a
 * random registration id and keeps it in the app's preferences; the callback always fires, on the
 * calling thread, with return code 0 and the id, or -1 and no token when the app key is empty.
 */
package cn.jpush.android.ups;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.security.SecureRandom;

public class JPushUPSManager {
    private static final String PREFS = "cn.jpush.android.standin";
    private static final String KEY_REGISTRATION_ID = "registration_id";

    public static void registerToken(Context context, String appId, String appKey, String appSecret,
            UPSRegisterCallBack callBack) {
        if (TextUtils.isEmpty(appId)) {
            callBack.onResult(new TokenResult(null, -1));
            return;
        }
        String registrationId;
        synchronized (JPushUPSManager.class) {
            registrationId = getStoredRegistrationId(context);
            if (registrationId.isEmpty()) {
                byte[] bytes = new byte[10];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b));
                }
                registrationId = sb.toString();
                prefs(context).edit().putString(KEY_REGISTRATION_ID, registrationId).commit();
            }
        }
        callBack.onResult(new TokenResult(registrationId, 0));
    }

    /**
     * "" when this device has not registered yet.
     */
    public static String getStoredRegistrationId(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
