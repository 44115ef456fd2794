/*
 * Stand-in for the real-time chat module cn.com.garrolix.chat, a client of a chat server that is
 * not here, so chat is not supported: the manager of chat groups, of which there are none.
 */
package cn.com.garrolix.chat;

public class RTGroupManager {
    private static final RTGroupManager sInstance = new RTGroupManager();

    public static RTGroupManager getInstance() {
        return sInstance;
    }

    public RTGroup getGroupByGroupName(String groupName) {
        return null;
    }
}
