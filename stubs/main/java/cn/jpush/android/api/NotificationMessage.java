/*
 * Stand-in for the push service's client SDK (JPush), which no registry serves: a notification
 * as the user opens it, with its extras as JSON text.
 */
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
