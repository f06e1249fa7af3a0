package net.soldevel.Utils.manager;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import net.soldevel.presenter.Callback.BaseCallback;
import net.soldevel.presenter.entities.CustomerService;
import net.soldevel.presenter.entities.MilliSecondFormatter;

/**
 * Counts down to the automatic close of a kept customer-service conversation. start() ticks once
 * a second with the time left; at zero the callback's onCompletionToUi gets the conversation.
 * stop() cancels and reports onStopToUi. Callbacks run on the UI thread, and only while their
 * activity or fragment is alive.
 */
public class CountdownTimeManager {

    private static final long COUNTDOWN_TIME = 5 * 60 * 1000;
    private static final long TICK = 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private CustomerService mCustomerService;
    private CountdownTimeCallback mCountdownTimeCallback;
    private long mEndTime;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            long remaining = mEndTime - System.currentTimeMillis();
            if (remaining <= 0) {
                if (isCallbackValid()) {
                    mCountdownTimeCallback.onCompletionToUi(mCustomerService);
                }
                return;
            }
            if (isCallbackValid()) {
                mCountdownTimeCallback.onUpdateToUi(new MilliSecondFormatter(remaining));
            }
            mHandler.postDelayed(this, Math.min(TICK, remaining));
        }
    };

    public CountdownTimeManager setCustomerService(CustomerService customerService) {
        mCustomerService = customerService;
        return this;
    }

    public CountdownTimeManager setCountdownTimeCallback(CountdownTimeCallback countdownTimeCallback) {
        mCountdownTimeCallback = countdownTimeCallback;
        return this;
    }

    /**
     * Starts the countdown from the full time (restarts it when already running).
     */
    public void start() {
        mHandler.removeCallbacks(mTick);
        mEndTime = System.currentTimeMillis() + COUNTDOWN_TIME;
        mHandler.post(mTick);
    }

    /**
     * Cancels the countdown; may be called from any thread.
     */
    public void stop() {
        mHandler.removeCallbacks(mTick);
        mHandler.post(() -> {
            if (isCallbackValid()) {
                mCountdownTimeCallback.onStopToUi();
            }
        });
    }

    private boolean isCallbackValid() {
        return mCountdownTimeCallback != null && !mCountdownTimeCallback.isInvalid();
    }

    public abstract static class CountdownTimeCallback extends BaseCallback {

        public CountdownTimeCallback(Activity activity) {
            super(activity);
        }

        public CountdownTimeCallback(Fragment fragment) {
            super(fragment);
        }

        public CountdownTimeCallback(Activity activity, Fragment fragment) {
            super(activity, fragment);
        }

        public abstract void onUpdateToUi(MilliSecondFormatter milliSecondFormatter);

        public abstract void onStopToUi();

        public abstract void onCompletionToUi(CustomerService customerService);
    }
}
