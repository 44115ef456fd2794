/*
 * Stand-in for the real-time chat module cn.com.garrolix.chat, a client of a chat server that is
 * not here, so chat is not supported: the body of a text message.
 */
package cn.com.garrolix.chat;

public class TextMessageBody {
    private final String message;

    public TextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
