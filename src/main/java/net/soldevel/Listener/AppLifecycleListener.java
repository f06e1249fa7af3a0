/*
 * Each time the observed lifecycle reaches ON_START, asks CheckUtil whether the PIN page is due
 * and, if so, opens pinCodeActivity from the application context. FLAG_ACTIVITY_NEW_TASK is needed
 * because that context is not an activity.
 */
package net.soldevel.Listener;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import net.soldevel.MainApplication;
import net.soldevel.Utils.CheckUtil;
import net.soldevel.pinCodeActivity;

public class AppLifecycleListener implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        if (CheckUtil.isShowPinCodePage())
            MainApplication.getAppContext().startActivity(new Intent().setClass(MainApplication.getAppContext(), pinCodeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
