/*
 * Values posted as event_type: the tests expect URL_VISITED when the buying page starts, BOUGHT on
 * purchase, and CANCELED with a reason.
 */
package cm.chatbot;

/**
 * Event types sent as event_type with a message. 0, a typed message, is RetrieveFeedTask's default.
 */
public class CustomMindEventTypes {

    public static final int BOUGHT = 1;
    public static final int CANCELED = 2;
    public static final int URL_VISITED = 3;

    // This class is just a container.
    private CustomMindEventTypes() { }
}
