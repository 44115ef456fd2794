/*
 * Stand-in for the real-time chat module cn.com.garrolix.chat, a client of a chat server that is
 * not here, so chat is not supported: its configuration, which says so.
 */
package cn.com.garrolix.chat;

public class RTChatConfig {
    private static final RTChatConfig sInstance = new RTChatConfig();

    public static RTChatConfig getInstance() {
        return sInstance;
    }

    public boolean isSupport() {
        return false;
    }
}
