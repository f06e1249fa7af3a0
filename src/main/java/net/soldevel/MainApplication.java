package net.soldevel;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ProcessLifecycleOwner;

import net.soldevel.Listener.AppLifecycleListener;
import net.soldevel.Utils.SharedPreferencesManager;
import net.soldevel.Utils.UserUtil;

import cn.jpush.android.api.JPushInterface;

/**
 * The process's Application: gives the app context to the classes that have no other, and sets up
 * what they expect before the first screen starts.
 */
public class MainApplication extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        SharedPreferencesManager.initialize();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
        UserUtil.initUUID();
        JPushInterface.init(this);
    }
}
