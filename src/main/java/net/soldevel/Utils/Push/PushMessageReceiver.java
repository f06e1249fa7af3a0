/*
 * Receives JPush custom messages and, for messages whose user id matches GlobalVars.memberUid,
 * shows a notification built from the message's push type and then runs that type's action.
 */
package net.soldevel.Utils.Push;

import android.content.Context;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import net.soldevel.Utils.GlobalVars;
import net.soldevel.Utils.GsonUtil;

public class PushMessageReceiver extends JPushMessageReceiver {

    private static int sNotificationId = 0;

    @Override
    public void onMessage(Context context, CustomMessage customMessage) {
        PushTypeFactory.PushTypeBase pushTypeBase = GsonUtil.fromJson(PushTypeFactory.PushTypeBase.class, customMessage.extra);
        // Messages for any other user return before the counter moves, so the id advances only for
        // messages that are shown.
        if (!pushTypeBase.getUserId().equals(GlobalVars.memberUid)) return;
        // Incremented before use, so the first value passed to createPendingIntent is 1.
        sNotificationId++;

        PushTypeFactory.PushType pushType = PushTypeFactory.newInstance(customMessage.extra);
        NotificationHelper.newInstance().show(context
                , pushType.getTitle()
                , pushType.getValue()
                , pushType.createPendingIntent(context, sNotificationId)
        );

        pushType.action(context);
    }

    /**
     * Left empty, so opening a notification that JPush displayed itself does nothing here.
     */
    @Override
    public void onNotifyMessageOpened(Context context, NotificationMessage notificationMessage) {
    }
}
