/*
 * Blocks repeated presses: after one ACTION_DOWN, further ACTION_DOWN events are consumed for 300
 * ms on any view using this listener, since the flag is static.
 */
package net.soldevel.presenter.Callback;

import android.view.MotionEvent;
import android.view.View;

import net.soldevel.Utils.Logger;

public class PreventRepeatedOnTouchListener implements View.OnTouchListener {

    private final static int DELAY_TIME = 300;
    private static volatile boolean mIsDisable = false;

    @Override
    final public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (mIsDisable) {
            return true;
        }
        // A background thread clears the flag after DELAY_TIME, and the first press returns false
        // so the view still handles it.
        mIsDisable = true;
        new Thread(() -> {
            try {
                Thread.sleep(DELAY_TIME);
                mIsDisable = false;
            } catch (InterruptedException e) {
                Logger.exception(e);
            }
        }).start();
        return false;
    }
}
