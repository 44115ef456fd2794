/*
 * Stand-in for the push service's client SDK (JPush), which no registry serves: a custom message.
 */
package cn.jpush.android.api;

public class CustomMessage {
    public String title;
    public String extra;
    public String message;
}
