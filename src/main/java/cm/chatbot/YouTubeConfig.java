package cm.chatbot;

/**
 * Holds the YouTube API key as a compile-time constant.
 */
public class YouTubeConfig {

    public static final String YOUTUBE_API_KEY = "YOUR_YOUTUBE_API_KEY";

    // This class is just a container.
    private YouTubeConfig() { }
}
