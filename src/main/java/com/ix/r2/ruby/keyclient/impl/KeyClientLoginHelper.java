/*
 * Wraps one KeyClient.connect call with a timer so the caller gets exactly one result: connected,
 * failed or timed out. A single-thread scheduler fires the timeout. An AtomicBoolean decides which
 * of the three paths runs, and that path stops the timer and unregisters the client callback.
 */
package com.ix.r2.ruby.keyclient.impl;

import android.content.Context;

import com.ix.r2.ruby.keyclient.KeyClientSetting;
import com.ix.r2.ruby.keyclient.interfaces.KeyClient;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connects a key client to a card and reports exactly one outcome. The client retries the
 * connection itself; this helper adds an overall time limit.
 */
class KeyClientLoginHelper {
    private static final String TAG = LogUtils.getTagPrefix() + "KeyClientLoginHelper";

    interface ConnectCallback {
        void onConnected();

        void onConnectTimeout();

        void onConnectFail(int error);
    }

    /**
     * The limit covers every connect try and retry delay of the client plus its bond waits.
     */
    static long getConnectTimeoutMs() {
        // For example, a 10000 ms connect timeout, 1000 ms retry delay and 2 retries, plus a 5000
        // ms bond wait with 3 retries, give 11000 × 3 + 5000 × 3 = 48000 ms; the casts keep the
        // products in long arithmetic.
        return (long) (KeyClientSetting.CONNECTING_TIMEOUT_INTERVAL_MS + KeyClientSetting.CONNECTING_RETRY_DELAY_MS)
                * (KeyClientSetting.CONNECTING_RETRY_COUNT + 1)
                + (long) KeyClientSetting.BONDING_WAITING_TIMEOUT * KeyClientSetting.BONDING_RETRY_COUNT;
    }

    static void autoConnect(Context context, final KeyClient keyClient, String address, final ConnectCallback callback) {
        // Set by whichever of connect, fail or timeout comes first; later arrivals see true and do
        // nothing.
        final AtomicBoolean done = new AtomicBoolean(false);
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

        final KeyClient.ConnectCallback connectCallback = new KeyClient.ConnectCallback() {
            @Override
            public void onConnected() {
                if (done.compareAndSet(false, true)) {
                    // shutdownNow cancels the pending timeout task so it cannot fire after
                    // success.
                    timer.shutdownNow();
                    keyClient.unregisterConnectCallback(this);
                    if (callback != null) {
                        callback.onConnected();
                    }
                }
            }

            @Override
            public void onDisconnected() {
                // Only the outcome of this connect matters here; the client keeps retrying.
                LogUtils.d(TAG, "autoConnect onDisconnected");
            }

            @Override
            public void onConnectFail(int error) {
                if (done.compareAndSet(false, true)) {
                    timer.shutdownNow();
                    keyClient.unregisterConnectCallback(this);
                    if (callback != null) {
                        callback.onConnectFail(error);
                    }
                }
            }
        };

        // Scheduled before connect so that a synchronous failure from connect finds the task
        // already queued when it shuts the timer down; scheduling on an executor that is already
        // shut down would be rejected.
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                if (done.compareAndSet(false, true)) {
                    LogUtils.e(TAG, "autoConnect timeout");
                    timer.shutdown();
                    keyClient.unregisterConnectCallback(connectCallback);
                    // On timeout the client's own retries are stopped too, since the caller is
                    // told the attempt is over.
                    keyClient.stopConnect(null);
                    if (callback != null) {
                        callback.onConnectTimeout();
                    }
                }
            }
        }, getConnectTimeoutMs(), TimeUnit.MILLISECONDS);

        // A false return means connect did not start, so the failure goes through the same
        // callback, which also cancels the timer.
        if (!keyClient.connect(context, address, connectCallback)) {
            connectCallback.onConnectFail(KeyClient.Reason.FAIL_BLE_CONNECTION);
        }
    }
}
