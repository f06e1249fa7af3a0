/*
 * Stand-in for the push service client's cn.jpush.android.api.JPushInterface. The push service is
 * an outside service: here the registration id is the one JPushUPSManager.registerToken made on
 * this device, and deliverCustomMessage plays the service's delivery of a custom message.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;

import cn.jpush.android.ups.JPushUPSManager;

public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    /**
     * Starts the push client. The stand-in has no service connection to open: registration
     * happens in JPushUPSManager.registerToken.
     */
    public static void init(Context context) {
    }

    /**
     * "" until registerToken has registered this device.
     */
    public static String getRegistrationID(Context context) {
        return JPushUPSManager.getStoredRegistrationId(context);
    }

    /**
     * Delivers a custom message as the push service does: a broadcast with action
     * cn.jpush.android.intent.RECEIVE_MESSAGE to the app's own receiver (declared in its manifest
     * under that action and the app's package as category), which hands it to
     * JPushMessageReceiver.onMessage. May be called from any thread (e.g. by a test or by the
     * stand-in server's push delivery).
     */
    public static void deliverCustomMessage(Context context, CustomMessage customMessage) {
        Intent intent = new Intent(ACTION_RECEIVE_MESSAGE);
        intent.addCategory(context.getPackageName());
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_MESSAGE, customMessage.message);
        intent.putExtra(EXTRA_EXTRA, customMessage.extra);
        context.sendBroadcast(intent);
    }
}
