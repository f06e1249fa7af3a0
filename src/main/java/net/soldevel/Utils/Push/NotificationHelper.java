/*
 * Posts push messages as grouped Android notifications through a helper variant chosen at runtime
 * for the device's API level. Callers get a helper from newInstance and call show, which posts a
 * group summary under a fixed id and then a child under a fresh id from a counter shared by every
 * instance. Each notification comes from getBuilder and is posted through getNotifyManagerCompat.
 * Subclasses override these two methods to raise the priority on API 24 and up and to make sure
 * the channel exists on API 26 and up before posting.
 */
package net.soldevel.Utils.Push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import net.soldevel.R;

public class NotificationHelper {
    private final static String CHANNEL_ID = "channel_id";
    private final static String CHANNEL_NAME = "default";
    /**
     * Negative, so the summary id can never equal a child id taken from mId, which starts at 1 and
     * counts up.
     */
    private static final int GROUP_ID = -1;
    private static final String GROUP_KEY = "group_key";

    /**
     * Static, so child ids keep rising across helper instances for the life of the process, even
     * though a new helper is made for each message.
     */
    private static int mId = 1;

    public static NotificationHelper newInstance() {
        // The Oreo helper extends the Nougat one, so API 26 and up gets both the channel setup and
        // the high priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new OreoNotificationHelper();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return new NougatNotificationHelper();
        } else {
            return new NotificationHelper();
        }
    }

    public void show(Context context, String title, String body, PendingIntent pendingIntent) {
        // Reusing GROUP_ID means each call replaces the previous summary instead of adding another
        // one.
        getNotifyManagerCompat(context).notify(GROUP_ID, getBuilder(context, title, body)
                .setGroupSummary(true).setContentIntent(pendingIntent).build());
        // Each child gets a new id so earlier messages stay visible. Summary and child both carry
        // the tap intent.
        getNotifyManagerCompat(context).notify(mId++, getBuilder(context, title, body)
                .setContentIntent(pendingIntent).build());
    }

    /**
     * GROUP_KEY ties the summary and its children together, and BigTextStyle lets a long body
     * expand instead of being cut to one line.
     */
    protected NotificationCompat.Builder getBuilder(Context context, String title, String body) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification_icon_icon)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(body)
                .setGroup(GROUP_KEY)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body));
    }

    protected NotificationManagerCompat getNotifyManagerCompat(Context context) {
        return NotificationManagerCompat.from(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static class OreoNotificationHelper extends NougatNotificationHelper {

        @Override
        protected NotificationManagerCompat getNotifyManagerCompat(Context context) {
            // This runs on every lookup, twice per show. The existence check keeps later calls
            // from recreating the channel, so the settings below apply only when the channel is
            // first made.
            createChannel(context);
            return super.getNotifyManagerCompat(context);
        }

        private void createChannel(Context context) {
            //应用程序级设置（渠道等）
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                channel.enableVibration(true);
                notificationManager.createNotificationChannel(channel);
            }
        }

    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    private static class NougatNotificationHelper extends NotificationHelper {

        @Override
        protected NotificationCompat.Builder getBuilder(Context context, String title, String body) {
            return super.getBuilder(context, title, body)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
        }
    }

}
