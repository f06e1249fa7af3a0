/*
 * Click listener base whose final onClick passes every click straight to onPreventRepeatedClick.
 */
package net.soldevel.presenter.Callback;

import android.view.View;

public abstract class PreventRepeatedOnClickListener implements View.OnClickListener {
    private static long lastClickTime;
    private static final int FAST_CLICK_DELAY_TIME = 1000;// ms

    @Override
    final public void onClick(View view) {
        onPreventRepeatedClick(view);
    }

    abstract public void onPreventRepeatedClick(View view);

    /**
     * Returns true when more than 1000 ms have passed since the previous call. lastClickTime is
     * static and updated on every call, so all listeners share it; the very first call returns
     * true because it starts at zero.
     */
    public static boolean isFastClick() {
        boolean flag = false;
        long currentClickTime = System.currentTimeMillis();
        if ((currentClickTime - lastClickTime) > FAST_CLICK_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = currentClickTime;
        return flag;
    }
}
