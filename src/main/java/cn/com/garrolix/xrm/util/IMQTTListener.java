/*
 * Callback that receives each MQTT message payload decoded as UTF-8 text.
 */
package cn.com.garrolix.xrm.util;

public interface IMQTTListener {
    void onMessage(String message);
}
