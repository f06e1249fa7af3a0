/*
 * Stand-in for the push service client's cn.jpush.android.api.JPushInterface. The push service is
 * an outside service: here the registration id is the one JPushUPSManager.registerToken made on
 * this device, and deliverCustomMessage plays the service's delivery of a custom message. Once
 * started (init), the client fetches the pushes raised for this registration id from the app's own
 * server on this machine (the app's domain_api, its path /jpush/take) and delivers each.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import cn.jpush.android.ups.JPushUPSManager;

public class JPushInterface {
    public static final String ACTION_RECEIVE_MESSAGE = "cn.jpush.android.intent.RECEIVE_MESSAGE";
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final long POLL_MILLIS = 1_000;
    private static Thread poller;

    /**
     * Starts the push client: registration happens in JPushUPSManager.registerToken; from then on
     * a daemon thread asks each second for this device's pushes and hands each, on the main
     * thread, to deliverCustomMessage. A new init or stopPush ends the thread of the one before.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(POLL_MILLIS);
                    String registrationId = getRegistrationID(app);
                    if (registrationId.isEmpty()) {
                        continue;
                    }
                    for (String extra : take(app, registrationId)) {
                        CustomMessage message = new CustomMessage();
                        message.extra = extra;
                        main.post(() -> deliverCustomMessage(app, message));
                    }
                }
            } catch (InterruptedException e) {
                // stopPush
            }
        }, "JPush client");
        thread.setDaemon(true);
        stopPush(app);
        synchronized (JPushInterface.class) {
            poller = thread;
        }
        thread.start();
    }

    /** Stops the push client: its thread ends, after the fetch it may have under way. */
    public static void stopPush(Context context) {
        Thread thread;
        synchronized (JPushInterface.class) {
            thread = poller;
            poller = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** The pushes the server hands out for this registration id; none while it can't be reached. */
    private static List<String> take(Context app, String registrationId) {
        List<String> pushes = new ArrayList<>();
        String server = app.getString(app.getResources().getIdentifier("domain_api", "string", app.getPackageName()));
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(server + "/jpush/take?registrationId="
                    + URLEncoder.encode(registrationId, "UTF-8")).openConnection();
            c.setConnectTimeout(5_000);
            c.setReadTimeout(5_000);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                JSONArray taken = new JSONObject(body.toString("UTF-8")).getJSONArray("pushes");
                for (int i = 0; i < taken.length(); i++) {
                    pushes.add(taken.getString(i));
                }
            }
        } catch (IOException | JSONException e) {
            // Asked again next round.
        }
        return pushes;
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
     * JPushMessageReceiver.onMessage. May be called from any thread (init's thread calls it on the
     * main thread).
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
