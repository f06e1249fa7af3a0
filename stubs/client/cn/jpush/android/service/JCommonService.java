/*
 * Stand-in for the push service client's cn.jpush.android.service.JCommonService, the service
 * the app declares so the push service can run in its process. Nothing here connects anywhere.
 */
package cn.jpush.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class JCommonService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
