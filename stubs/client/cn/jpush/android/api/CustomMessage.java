/*
 * Stand-in for the push service client's cn.jpush.android.api.CustomMessage: a custom (in-app)
 * message as the push service hands it to the app's JPushMessageReceiver.
 */
package cn.jpush.android.api;

public class CustomMessage {
    /** The message text. */
    public String message;
    /** The extras, a JSON string. */
    public String extra;
}
