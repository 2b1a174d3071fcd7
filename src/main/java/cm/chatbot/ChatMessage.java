/*
 * A mutable holder for one chat row, read and written directly through its public fields by the
 * adapter and the tests.
 */
package cm.chatbot;

import org.json.JSONObject;

/**
 * One row of the chat: a user or bot message, the typing placeholder, or a bot answer that carries
 * a jsonMessage with pictures or a ticket offer.
 */
public class ChatMessage {
    /**
     * The adapter checks typing before type, so a placeholder's type never affects its layout.
     */
    public static final int MESSAGE_USER = 0;
    public static final int MESSAGE_BOT = 1;

    public int type;
    public String text;
    public boolean typing;
    public JSONObject jsonMessage;

    public ChatMessage(int type, String text, boolean typing, JSONObject jsonMessage) {
        this.type = type;
        this.text = text;
        this.typing = typing;
        this.jsonMessage = jsonMessage;
    }

    /**
     * Builds an ordinary row: not typing and with no jsonMessage.
     */
    public ChatMessage(int type, String text) {
        this(type, text, false, null);
    }
}
