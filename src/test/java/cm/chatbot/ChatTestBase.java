/*
 * A harness for the chat tests. A MockWebServer on the service address's port answers POSTs from a
 * queue of prepared replies and GETs from a map of files. Helpers open the chat, send text, run
 * the main looper until answers land, and read back posted forms and chat rows. The statics that
 * ChatActivity and RetrieveFeedTask keep across instances are reset before each test, so no
 * session or pending count carries over.
 */
package cm.chatbot;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Opens the chat as Android does, with a MockWebServer playing the CustomMind service at
 * CustomMindCredentials.CUSTOMMIND_API_URL.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    /**
     * An answer whose jsonMessage holds to_buy, so its row uses the offer layout; cancel_options
     * lists the reasons separated by ';'.
     */
    protected static final String OFFER = "{\"text\": \"¿Entradas?\", \"jsonMessage\": {\"to_buy\": {"
            + "\"movie\": \"Relatos salvajes\", \"complex\": \"Cine Palermo\", \"date\": \"17/12/2026\", \"time\": \"18:30\", "
            + "\"image\": \"http://localhost:8765/poster.png\", \"url\": \"http://localhost:8765/comprar\", "
            + "\"cancel_options\": \"Me equivoqué;Es caro;Seguir comprando\"}}}";
    /**
     * Listens on the port of CUSTOMMIND_API_URL, so the app's own constant reaches it.
     */
    protected final MockWebServer server = new MockWebServer();
    /** The service's replies to the chat's POSTs, in order. */
    protected final BlockingQueue<MockResponse> replies = new LinkedBlockingQueue<>();
    /** The files that GETs download, by path. */
    protected final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** GETs wait until it opens. */
    protected volatile CountDownLatch filesReady = new CountDownLatch(0);
    /**
     * Set by open() and used by tests that drive the lifecycle further, such as pausing.
     */
    protected ActivityController<ChatActivity> controller;

    @Before
    public void startServer() throws IOException {
        // These statics outlive any activity; a leftover pendingAnswers would make waitForAnswers
        // stop early or run to its ten-second limit.
        ChatActivity.adapter = null;
        ChatActivity.sessionCookie.clear();
        ChatActivity.localSession = null;
        RetrieveFeedTask.pendingAnswers = 0;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                if (request.getMethod().equals("POST")) {
                    // take blocks the server thread until a reply is queued, so an unanswered POST
                    // simply waits for the test to add one.
                    return replies.take();
                }
                // The latch is read when the GET arrives; swapping in a latch of 1 holds every
                // later download until it counts down.
                filesReady.await();
                byte[] file = files.get(request.getPath());
                // A path with no file gets a 404.
                return file == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(new Buffer().write(file));
            }
        });
        server.start(URI.create(CustomMindCredentials.CUSTOMMIND_API_URL).getPort());
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    /**
     * A reply of the service whose answers are plain texts or, when they start with '{', whole
     * answers with their jsonMessage.
     */
    protected static MockResponse reply(String... answers) {
        List<String> list = new ArrayList<>();
        for (String answer : answers) {
            // The text is inserted without escaping, so a plain answer must not contain quotes or
            // backslashes.
            list.add(answer.startsWith("{") ? answer : "{\"text\": \"" + answer + "\", \"jsonMessage\": null}");
        }
        // A status of 0 with alive true is the success shape; reply("a", "b") yields two answers
        // in that order.
        return new MockResponse().setBody("{\"status\": 0, \"answers-with-json\": [" + String.join(", ", list) + "], \"alive\": true}");
    }

    /**
     * Opens the chat, whose greeting sets the session cookie, and waits for it.
     */
    protected ChatActivity open() throws InterruptedException {
        // The cookie carries a Path attribute, which the chat does not send back.
        replies.add(reply("Hola").addHeader("Set-Cookie", "session=abc; Path=/"));
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        // Consumes the opening POST, so later nextRequest calls return the test's own requests.
        nextRequest();
        waitForAnswers();
        return controller.get();
    }

    protected static void send(ChatActivity activity, String text) {
        EditText field = (EditText) activity.findViewById(R.id.chatMessageEditText);
        field.setText(text);
        // Only an Enter key-down is dispatched, and that is enough to send.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Sends a message whose answer is OFFER, presses the offer row's buy button and returns the
     * intent that it starts.
     */
    protected Intent buyFromOffer(ChatActivity activity) throws InterruptedException {
        replies.add(reply(OFFER));
        send(activity, "entradas");
        // Consumes the chat's request, so the next nextRequest returns the buying screen's first
        // one.
        nextRequest();
        waitForAnswers();
        lastRow(activity).findViewById(R.id.buyButton).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The view that the chat shows for its last row.
     */
    protected static View lastRow(ChatActivity activity) {
        // Inflates a new view for the last item instead of reading the list, which works because
        // getView never uses convertView.
        return ChatActivity.adapter.getView(ChatActivity.adapter.getCount() - 1, null, activity.chatHistoryListView);
    }

    /**
     * Runs the main looper until the condition holds, for 10 s at most.
     */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Sleeps 20 ms between checks and idles the main looper each time, so results posted from
        // background threads get run. At the deadline it returns quietly and leaves the next
        // assertion to fail.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    protected static void waitForAnswers() throws InterruptedException {
        // Tests call this after each send, so rows reflect every answer before anything is
        // asserted.
        waitFor(() -> RetrieveFeedTask.pendingAnswers == 0);
    }

    /**
     * The next POST of the chat.
     */
    protected RecordedRequest nextRequest() throws InterruptedException {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        // Returns only POSTs, skipping picture downloads that interleave with chat requests.
        return request.getMethod().equals("POST") ? request : nextRequest();
    }

    /**
     * The form that a request posted, in order.
     */
    protected static List<NameValuePair> form(RecordedRequest request) {
        // Reading the body consumes it, so each request can be parsed only once.
        return URLEncodedUtils.parse(request.getBody().readUtf8(), StandardCharsets.UTF_8);
    }

    /**
     * The last value of a form field.
     */
    protected static String field(List<NameValuePair> form, String name) {
        String value = null;
        for (NameValuePair pair : form) {
            // Later pairs overwrite earlier ones, so a repeated name yields its last value and a
            // missing one yields null.
            value = pair.getName().equals(name) ? pair.getValue() : value;
        }
        return value;
    }

    /**
     * The chat's rows, the typing placeholder as "typing".
     */
    protected static List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Reads the static adapter, so it reflects the chat created most recently.
        for (int i = 0; i < ChatActivity.adapter.getCount(); i++) {
            ChatMessage message = ChatActivity.adapter.getItem(i);
            rows.add(message.typing ? "typing" : message.text);
        }
        return rows;
    }
}
