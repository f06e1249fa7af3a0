/*
 * Adapts a DatabaseCallback into a DatabaseManager.Callback. The result first goes to
 * onBackThreadResult on the calling thread, then to onResult, which is posted to the main looper
 * of the callback's context.
 */
package net.soldevel.Utils;

import android.os.Handler;

import net.soldevel.Database.DatabaseManager;

public class CallbackUtil {

    public static <T> DatabaseManager.Callback<T> createCallback(DatabaseManager.DatabaseCallback<T> databaseCallback) {
        return result -> {
            if (databaseCallback.isInvalid()) {
                return;
            }
            databaseCallback.onBackThreadResult(result);
            new Handler(databaseCallback.getContext().getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Validity is checked again because the callback can become invalid while the
                    // post waits for the main thread.
                    if (databaseCallback.isInvalid()) {
                        return;
                    }
                    databaseCallback.onResult(result);
                }
            });
        };
    }
}
