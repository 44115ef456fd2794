/*
 * Stand-in for the real-time chat module cn.com.garrolix.chat, a client of a chat server that is
 * not here, so chat is not supported: a chat message.
 */
package cn.com.garrolix.chat;

public class RTMessage {
    public enum Type { TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE }

    public enum Direct { SEND, RECEIVE }

    public Direct direct;
    private Type type;
    private String from;
    private Object body;

    public Type getType() {
        return type;
    }

    public String getFrom() {
        return from;
    }

    public Object getBody() {
        return body;
    }

    public boolean getBooleanAttribute(String name, boolean defaultValue) {
        return defaultValue;
    }
}
