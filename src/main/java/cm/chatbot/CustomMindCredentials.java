/*
 * Compile-time constants for the chat service's base address and its credentials; the tests see
 * them posted as the mind and k form fields.
 */
package cm.chatbot;

/**
 * Holds the CustomMind service's address and the mind's name and key as compile-time constants.
 * The address points at the stand-in on this machine (stubs/custommind.py).
 */
public class CustomMindCredentials {

    public static final String CUSTOMMIND_API_URL = "http://localhost:8765/";
    public static final String CUSTOMMIND_MIND_NAME = "YOUR_CUSTOMMIND_MIND_NAME";
    public static final String CUSTOMMIND_MIND_KEY = "YOUR_CUSTOMMIND_MIND_KEY";

    // This class is just a container.
    private CustomMindCredentials() { }
}
