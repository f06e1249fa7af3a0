package net.soldevel.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * A once-a-second countdown on the UI thread, tied to an activity: it stops early when the
 * activity is finishing or destroyed.
 */
public class CountdownUtil {

    private static final long ONE_SECOND = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Calls back at once with the full count, then once a second with one less, ending with "0".
     */
    public void run(Activity activity, int seconds, Callback callback) {
        mHandler.post(new Runnable() {
            private int mCount = seconds;

            @Override
            public void run() {
                if (!CheckUtil.isValidActivity(activity)) {
                    return;
                }
                callback.update(String.valueOf(mCount));
                if (mCount > 0) {
                    mCount--;
                    mHandler.postDelayed(this, ONE_SECOND);
                }
            }
        });
    }

    public interface Callback {
        void update(String count);
    }
}
