/*
 * Stand-in for the push service client's cn.jpush.android.api.NotificationMessage: a notification
 * the push service posted, as handed to JPushMessageReceiver.onNotifyMessageOpened. The app reads
 * none of its fields.
 */
package cn.jpush.android.api;

public class NotificationMessage {
}
