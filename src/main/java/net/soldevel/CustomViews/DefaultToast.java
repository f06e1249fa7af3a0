/*
 * Shows long toasts from any thread, replacing whichever one this class showed last.
 */
package net.soldevel.CustomViews;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import net.soldevel.MainApplication;
import net.soldevel.Utils.ResourceUtil;

public class DefaultToast {
    private static Toast sToast;

    public static void show(final String content) {

        // Posted to the main looper because toasts must be created and shown on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast first keeps only the newest message visible.
                if (sToast != null) {
                    sToast.cancel();
                }
                Context context = MainApplication.getAppContext();
                sToast = Toast.makeText(context, content, Toast.LENGTH_LONG);
                sToast.setText(content);
                sToast.show();
            }
        });

    }

    public static void show(final int contentResId) {
        show(ResourceUtil.getString(contentResId));
    }
}
