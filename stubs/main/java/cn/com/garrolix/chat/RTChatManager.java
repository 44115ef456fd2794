/*
 * Stand-in for the real-time chat module cn.com.garrolix.chat, a client of a chat server that is
 * not here, so chat is not supported: the manager of conversations, of which there are none.
 */
package cn.com.garrolix.chat;

public class RTChatManager {
    private static final RTChatManager sInstance = new RTChatManager();

    public static RTChatManager getInstance() {
        return sInstance;
    }

    public boolean deleteConversation(String username) {
        return false;
    }
}
