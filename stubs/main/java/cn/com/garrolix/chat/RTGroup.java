/*
 * Stand-in for the real-time chat module cn.com.garrolix.chat, a client of a chat server that is
 * not here, so chat is not supported: a chat group.
 */
package cn.com.garrolix.chat;

public class RTGroup {
    private String nick;

    public String getNick() {
        return nick;
    }
}
