/*
 * Checks ChatActivity end to end against the mock service. The tests cover the opening request and
 * its form, sending by key or by touch, the session cookie carried between requests, and the
 * typing placeholder while answers are pending. They also cover failure handling, the share, rate
 * and mail intents, the back button and location updates. Each test starts from the base class's
 * cleared static state.
 */
package cm.chatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import org.apache.http.NameValuePair;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ChatActivityTest extends ChatTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Location state is set on the application's own LocationManager service, which the activity
     * obtains too.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

    @Test
    public void openingTheChatSendsTheStartRequestAndShowsTheGreeting() throws Exception {
        // The device id must be set before setup, because the first request is sent while the
        // activity starts.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
        // With GPS off, opening the chat also starts the location settings screen, as checked
        // below.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The headers delay keeps the greeting pending, so the typing state can be seen right
        // after setup.
        replies.add(reply("Hola", "Preguntame por una película").setHeadersDelay(500, TimeUnit.MILLISECONDS));

        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();

        assertEquals("CineChat - Capital Federal", activity.getActionBar().getTitle());
        assertEquals("escribiendo...", activity.getActionBar().getSubtitle());
        // Before any answer the adapter holds only the placeholder.
        assertEquals(Arrays.asList("typing"), rows());
        assertEquals(R.drawable.background, shadowOf(activity.getWindow().getDecorView().getBackground()).getCreatedFromResId());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        List<NameValuePair> form = form(nextRequest());
        // The opening request is marked with start=1.
        assertEquals("1", field(form, "start"));
        // This value is checked by its position, second from the end of the form, not by a field
        // name.
        assertEquals("CELULAR8", form.get(form.size() - 2).getValue());
        assertEquals(ChatActivity.localSession, field(form, "localSession"));
        // localSession is an eight-character static that the activity creates and sends unchanged
        // with every request.
        assertEquals(8, ChatActivity.localSession.length());
        assertEquals("device1", field(form, "androidID"));
        assertEquals("1:1.0", field(form, "app_version"));
        assertEquals(CustomMindCredentials.CUSTOMMIND_MIND_NAME, field(form, "mind"));
        assertEquals(CustomMindCredentials.CUSTOMMIND_MIND_KEY, field(form, "k"));
        assertEquals("", field(form, "u"));
        // With no location yet, both coordinates are 0, written with fifteen decimals as strings
        // inside the environment JSON.
        assertEquals("{\"geo\": {\"lat\": \"0.000000000000000\", \"long\": \"0.000000000000000\"}}", field(form, "environment"));

        waitForAnswers();
        assertEquals(Arrays.asList("Hola", "Preguntame por una película"), rows());
        // Once every answer has arrived, the subtitle switches from the typing text to the online
        // text.
        assertEquals("en línea", activity.getActionBar().getSubtitle());
    }

    @Test
    public void sendingAddsTheMessageAndItsAnswersAndKeepsTheSessionCookie() throws Exception {
        ChatActivity activity = open();
        String session = ChatActivity.localSession;
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.sendSwitcher);
        ((EditText) activity.findViewById(R.id.chatMessageEditText)).setText("hola");
        // Non-blank text shows the switcher's second child; after sending it shows the first
        // again.
        assertEquals(1, switcher.getDisplayedChild());

        // This cookie only applies from the next request; this one still carries the greeting's
        // cookie.
        replies.add(reply("uno", "dos").addHeader("Set-Cookie", "session=eHl6=="));
        send(activity, "hola");
        // The user's row and a single placeholder appear at once, before the reply is read.
        assertEquals(Arrays.asList("Hola", "hola", "typing"), rows());
        assertEquals(0, switcher.getDisplayedChild());
        RecordedRequest request = nextRequest();
        List<NameValuePair> form = form(request);
        assertEquals("hola", field(form, "question"));
        assertEquals("0", field(form, "event_type"));
        assertEquals(session, field(form, "localSession"));
        // The stored cookie is sent back as name=value plus ';', without the Path attribute the
        // greeting set.
        assertEquals("session=abc;", request.getHeader("Cookie"));
        waitForAnswers();
        assertEquals(Arrays.asList("Hola", "hola", "uno", "dos"), rows());

        // A blank field sends "Ayuda", here by a touch on the switcher, with the replaced cookie
        // whole, though it had no attributes and its value has '='.
        replies.add(reply("ayuda"));
        ((EditText) activity.findViewById(R.id.chatMessageEditText)).setText("  ");
        // A bare ACTION_DOWN on the switcher is enough to send.
        switcher.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        request = nextRequest();
        assertEquals("Ayuda", field(form(request), "question"));
        assertEquals("session=eHl6==;", request.getHeader("Cookie"));
        waitForAnswers();
        assertEquals(Arrays.asList("Hola", "hola", "uno", "dos", "Ayuda", "ayuda"), rows());
    }

    @Test
    public void overlappingRequestsKeepOneTypingRowBelowTheAnswers() throws Exception {
        ChatActivity activity = open();
        replies.add(reply("uno"));
        // The second reply is delayed a second, so the first answer lands while the second is
        // still pending.
        replies.add(reply("dos").setHeadersDelay(1, TimeUnit.SECONDS));
        send(activity, "a");
        send(activity, "b");
        // Two quick sends leave one placeholder, not two.
        assertEquals(Arrays.asList("Hola", "a", "b", "typing"), rows());

        waitFor(() -> rows().contains("uno"));
        // The placeholder moves below the first answer and stays while one answer is outstanding,
        // and the subtitle keeps the typing text.
        assertEquals(Arrays.asList("Hola", "a", "b", "uno", "typing"), rows());
        assertEquals("escribiendo...", activity.getActionBar().getSubtitle());
        waitForAnswers();
        assertEquals(Arrays.asList("Hola", "a", "b", "uno", "dos"), rows());
    }

    @Test
    public void troubleShowsTheConnectionToastAndTheLastSeenTime() throws Exception {
        ChatActivity activity = open();
        // Three failures in turn: a body that is not JSON, a status 0 reply with no answers, and a
        // negative status. Each adds one toast and sets the subtitle to a last-seen time in HH:mm
        // form.
        String[] badReplies = {"no es JSON", "{\"status\": 0, \"answers-with-json\": []}", "{\"status\": -1}"};
        for (int i = 0; i < badReplies.length; i++) {
            replies.add(new MockResponse().setBody(badReplies[i]));
            send(activity, "hola");
            waitForAnswers();
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("Hay problemas de conexión...", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.getActionBar().getSubtitle().toString().matches("última vez a las \\d\\d:\\d\\d"));
        }
        // Every failed message keeps its row, and the failures leave a single OFF row after the
        // last of them.
        assertEquals(Arrays.asList("Hola", "hola", "hola", "hola", "OFF"), rows());

        // A refused connection adds a fourth toast but no second OFF row, and the new message
        // lands after the existing one.
        server.shutdown();
        send(activity, "hola");
        waitForAnswers();
        assertEquals(4, ShadowToast.shownToastCount());
        assertEquals(Arrays.asList("Hola", "hola", "hola", "hola", "OFF", "hola"), rows());
    }

    @Test
    public void theShareMenuOffersTheStoreLink() throws Exception {
        ChatActivity activity = open();
        // The share item is enabled once the chat is open, and it starts a chooser that wraps a
        // text intent carrying the store link.
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.menu_share).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Mirá esta App! https://play.google.com/store/apps/details?id=cm.chatbot",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void publicCallsOpenTheStoreMailAndShareChoosers() throws Exception {
        ChatActivity activity = open();
        // Each call starts one activity; mail and share go through a chooser, so the real intent
        // is read from EXTRA_INTENT.
        activity.rateApp();
        assertEquals("market://details?id=cm.chatbot", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.sendMail("hola@cinechat.com");
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hola@cinechat.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        activity.recommendApp();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=cm.chatbot"));

        // With only a browser installed: the store's web page, and a toast for the mail.
        shadowOf(app).checkActivities(true);
        // With activity checking on, startActivity fails for intents nothing resolves. Registering
        // one component for http VIEW intents makes the store page the only link that opens, and
        // it leaves mail with no handler.
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        activity.rateApp();
        assertEquals("http://play.google.com/store/apps/details?id=cm.chatbot", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.sendMail("hola@cinechat.com");
        assertEquals("No tenés ninguna aplicación de mail instalada", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void smallOnes() throws Exception {
        ChatActivity activity = open();
        EditText field = (EditText) activity.findViewById(R.id.chatMessageEditText);
        // Nineteen taps show no toast; the twentieth does.
        for (int i = 0; i < 19; i++) {
            field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        assertNull(ShadowToast.getTextOfLatestToast());
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("Dedicado a Kiro", ShadowToast.getTextOfLatestToast());

        // Back from the chat does not finish it.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // The fix that arrives while the chat is resumed is what the next request sends.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-34.6037);
        fix.setLongitude(-58.3816);
        shadowOf(locationManager).simulateLocation(fix);
        // Idling the main looper delivers the simulated location to the activity's listener before
        // the next send.
        shadowOf(Looper.getMainLooper()).idle();
        replies.add(reply("ok"));
        send(activity, "hola");
        // The new coordinates are padded to fifteen decimals: -34.6037 is sent as
        // -34.603700000000000.
        assertEquals("{\"geo\": {\"lat\": \"-34.603700000000000\", \"long\": \"-58.381600000000000\"}}",
                field(form(nextRequest()), "environment"));
        waitForAnswers();
        // Pausing removes every location listener, so updates run only while the chat is resumed.
        controller.pause();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }
}
