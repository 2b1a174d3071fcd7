/*
 * Drives BuyingActivity from a real offer: each test opens the chat, receives the OFFER answer and
 * presses its buy button. It then builds the activity from the resulting intent. The checks cover
 * what the screen shows and the event-typed messages it sends back through the chat's adapter.
 */
package cm.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class BuyingActivityTest extends ChatTestBase {

    private BuyingActivity openBuying(ChatActivity chat) throws InterruptedException {
        // The intent carries every offer key as an extra, so the screen gets exactly what the
        // offer row held.
        return Robolectric.buildActivity(BuyingActivity.class, buyFromOffer(chat)).setup().get();
    }

    private static String text(BuyingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void buyingShowsTheOfferAndReportsToTheChat() throws Exception {
        ChatActivity chat = open();
        BuyingActivity buying = openBuying(chat);
        // setup() already shows a help dialog, so the latest alert right after opening is that
        // one.
        assertEquals("¿Cómo compro?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Relatos salvajes", text(buying, R.id.textMovie));
        assertEquals("Cine Palermo", text(buying, R.id.textComplex));
        // Date and time arrive as separate extras and are shown joined with " - ".
        assertEquals("17/12/2026 - 18:30", text(buying, R.id.textDate));
        assertEquals("http://localhost:8765/poster.png", ((GridView) buying.findViewById(R.id.grid)).getAdapter().getItem(0));
        WebView webView = (WebView) buying.findViewById(R.id.webview);
        assertEquals("http://localhost:8765/comprar", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());

        // The reply is queued first because the dispatcher blocks each POST until one is
        // available; the visited address itself becomes the question.
        replies.add(reply());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "http://localhost:8765/comprar", null);
        List<NameValuePair> form = form(nextRequest());
        assertEquals("http://localhost:8765/comprar", field(form, "question"));
        assertEquals(String.valueOf(CustomMindEventTypes.URL_VISITED), field(form, "event_type"));
        waitForAnswers();

        replies.add(reply("¡Gracias!"));
        // Pressing bought finishes the screen and posts the "Compré" text as BOUGHT.
        buying.findViewById(R.id.buttonBought).performClick();
        assertTrue(buying.isFinishing());
        form = form(nextRequest());
        assertEquals("Compré", field(form, "question"));
        assertEquals(String.valueOf(CustomMindEventTypes.BOUGHT), field(form, "event_type"));
        waitForAnswers();
        List<String> rows = rows();
        // Only the last three rows are compared, because the earlier ones hold the greeting and
        // the offer exchange.
        assertEquals(Arrays.asList("http://localhost:8765/comprar", "Compré", "¡Gracias!"), rows.subList(rows.size() - 3, rows.size()));
    }

    @Test
    public void cancelingAsksForAReasonAndTheLastOneKeepsBuying() throws Exception {
        ChatActivity chat = open();
        BuyingActivity buying = openBuying(chat);
        buying.findViewById(R.id.buttonCancel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The choices come from splitting cancel_options at ';', in order.
        assertEquals(Arrays.asList("Me equivoqué", "Es caro", "Seguir comprando"), Arrays.asList(shadowOf(dialog).getItems()));
        // The last choice closes the dialog and posts nothing: the next request taken afterwards
        // is the reason chosen below.
        shadowOf(dialog).clickOnItem(2);
        assertFalse(buying.isFinishing());

        replies.add(reply("Cancelada"));
        // Back offers the same reasons, and any other choice finishes the screen and posts that
        // reason as CANCELED.
        buying.onBackPressed();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(buying.isFinishing());
        List<NameValuePair> form = form(nextRequest());
        assertEquals("Es caro", field(form, "question"));
        assertEquals(String.valueOf(CustomMindEventTypes.CANCELED), field(form, "event_type"));
        waitForAnswers();
        List<String> rows = rows();
        assertEquals(Arrays.asList("Es caro", "Cancelada"), rows.subList(rows.size() - 2, rows.size()));
    }
}
