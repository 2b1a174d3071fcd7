/*
 * Drives the chat screen from the console: main runs the one test through JUnit, and the test
 * builds the activity, then alternates sending each stdin line with showUntilAnswered. That method
 * polls the static adapter and the action-bar subtitle, prints only what is new, and pumps the
 * main looper between polls. describe turns one rendered row into text.
 */
package cm.chatbot;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: opens the chat in Robolectric, its host, as Android would, types each line of standard
 * input into the message field and presses Enter, and prints the chat's rows and its subtitle as
 * they come. The chat service is CustomMindCredentials.CUSTOMMIND_API_URL (README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Count of non-typing rows already printed, kept across calls so each row prints once and in
     * order.
     */
    private int printedRows = 0;
    /**
     * Last subtitle printed, compared with equals so each change prints once.
     */
    private CharSequence subtitle = "";

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status is 0 only when the test passed, otherwise 1, after each failure's trace is
        // printed.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void chat() throws Exception {
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
        // Shows what setup produced before any input is read.
        showUntilAnswered(activity);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Runs until end of input, and each line is answered before the next is read.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            ChatTestBase.send(activity, line);
            showUntilAnswered(activity);
        }
    }

    /**
     * Prints what changes and runs the main looper, until no request is pending (20 s at most).
     */
    private void showUntilAnswered(ChatActivity activity) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            int row = 0;
            for (int i = 0; i < ChatActivity.adapter.getCount(); i++) {
                // Typing rows are skipped and, through the short-circuit, not counted; with
                // printedRows 2 and four non-typing rows, rows 2 and 3 print and printedRows
                // becomes 4.
                if (!ChatActivity.adapter.getItem(i).typing && row++ >= printedRows) {
                    System.out.println(describe(ChatActivity.adapter.getView(i, null, activity.chatHistoryListView),
                            ChatActivity.adapter.getItem(i)));
                    printedRows++;
                }
            }
            CharSequence now = activity.getActionBar().getSubtitle();
            if (!now.equals(subtitle)) {
                subtitle = now;
                System.out.println("  [" + subtitle + "]");
            }
            // Checked after printing, so the latest state still shows on timeout.
            if (RetrieveFeedTask.pendingAnswers == 0 || System.currentTimeMillis() > end) {
                return;
            }
            Thread.sleep(50);
            // Runs queued main-looper work so posted results reach the adapter before the next
            // poll.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String describe(View row, ChatMessage message) {
        StringBuilder text = new StringBuilder(message.type == ChatMessage.MESSAGE_USER ? "user: " : "bot:  ");
        text.append(message.text);
        GridView grid = (GridView) row.findViewById(R.id.grid);
        // Rows without a grid get no picture lines.
        if (grid != null) {
            ImageAdapter images = (ImageAdapter) grid.getAdapter();
            for (int i = 0; i < images.getCount(); i++) {
                text.append("\n        picture: ").append(images.getName(i)).append(" ").append(images.getItem(i))
                        .append(images.getYoutubeVideoID(i) == null ? "" : " (video " + images.getYoutubeVideoID(i) + ")");
            }
        }
        // A buy button marks an offer row; its five views are cast to TextView and each text is
        // bracketed.
        if (row.findViewById(R.id.buyButton) != null) {
            text.append("\n        offer: ");
            for (int id : new int[] {R.id.movie, R.id.complex, R.id.date, R.id.time, R.id.buyButton}) {
                text.append("[").append(((TextView) row.findViewById(id)).getText()).append("] ");
            }
        }
        return text.toString();
    }
}
