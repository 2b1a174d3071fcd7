/*
 * Main chat screen. It shows a message list backed by one static ChatArrayAdapter, which is
 * created only when none exists, so later instances reuse the same history. Each user message is
 * sent to the chatbot API URL with a new RetrieveFeedTask. On creation, a first task goes out with
 * an empty question and a true flag. Static context and adapter let other activities such as
 * BuyingActivity post events back into the chat. Location updates run only between onResume and
 * onPause. The rest drives the send switcher's icon and spin animation, scrolls the list after
 * each message, and opens share, rate and mail intents.
 */
package cm.chatbot;

import android.animation.ObjectAnimator;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.util.HashMap;

public class ChatActivity extends Activity {
    public static Context context;
    /**
     * Static so it outlives any single activity instance; onCreate assigns it only while it is
     * null.
     */
    protected static ChatArrayAdapter adapter = null;
    public static HashMap<String, String> sessionCookie = new HashMap<>();
    public static String localSession = null;
    public ListView chatHistoryListView;
    private ChatActivity activity;
    private EditText chatEditText;
    private SimpleLocation location;
    /**
     * Counts taps on the empty input field; any text change, a sent message, or reaching 20 sets
     * it back to zero.
     */
    private int dedicationClicks = 0;

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        setContentView(R.layout.activity_chat);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat);

        ActionBar ab = getActionBar();
        ab.setTitle("CineChat - Capital Federal");
        ab.setSubtitle("en línea");

        getWindow().setBackgroundDrawableResource(R.drawable.background);

        context = this;

        // The test is on the static adapter, not on savedInstanceState, despite the log texts; a
        // later creation keeps the existing history.
        if (adapter == null) {
            Log.d("ChatActivity", "onCreate savedInstanceState null");
            adapter = new ChatArrayAdapter(getApplicationContext(), this);
        } else {
            Log.d("ChatActivity", "onCreate savedInstanceState NOT null");
        }

        location = new SimpleLocation(this);

        // The settings screen opens without waiting for a result, and setup continues at once.
        if (!location.hasLocationEnabled()) {
            // ask the user to enable location access
            SimpleLocation.openSettings(this);
        }

        chatHistoryListView = (ListView) findViewById(R.id.chatHistoryListView);
        chatHistoryListView.setAdapter(adapter);

        chatEditText = (EditText) findViewById(R.id.chatMessageEditText);
        activity = this;
        chatEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of Enter sends and is consumed; every other key event passes
                // through.
                boolean consumed = false;

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        activity.sendMessage();
                        consumed = true;
                    }
                }

                return consumed;
            }
        });

        chatEditText.addTextChangedListener(new TextWatcher() {
            private String text;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stored here because afterTextChanged only receives the Editable; onTextChanged
                // always runs first, so text is set by then.
                text = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
                ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.sendSwitcher);

                // Child 0 is shown for an empty field and child 1 for non-empty text; each branch
                // switches only when the wrong child is showing.
                if (text.equals("") && switcher.getDisplayedChild() == 1) {
                    switcher.setDisplayedChild(0);
                }

                if (!text.equals("") && switcher.getDisplayedChild() == 0) {
                    switcher.setDisplayedChild(1);
                }

                // Any edit restarts the empty-field tap count.
                activity.dedicationClicks = 0;
            }
        });

        chatEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When the finger lifts, the list scrolls to its bottom on every change for one
                // second, after which that behavior is turned off again.
                if (event.getAction() == MotionEvent.ACTION_UP )  {

                    chatHistoryListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    chatEditText.postDelayed(new Runnable() {
                        public void run() {
                            chatHistoryListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
                        }}, 1000);

                    // After 200 ms the switcher spins if it still shows child 0, meaning the field
                    // is still empty.
                    chatEditText.postDelayed(new Runnable() {
                        public void run() {
                            ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.sendSwitcher);

                            if (switcher.getDisplayedChild() == 0) {
                                activity.rotateSendSwitcher();
                            }
                        }}, 200);

                    //Easter Eggs

                    if (chatEditText.getText().toString().equals("")) {
                        // Only taps on an empty field count; on the 20th a short toast appears and
                        // the count starts over.
                        activity.dedicationClicks++;

                        if (activity.dedicationClicks == 20) {
                            CharSequence text = "Dedicado a Kiro";
                            int duration = Toast.LENGTH_SHORT;

                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();

                            activity.dedicationClicks = 0;
                        }
                    }
                }
                // Returning false leaves the touch to the EditText's own handling, such as focus
                // and cursor placement.
                return false;
            }
        });

        final ViewSwitcher sendSwitcher = (ViewSwitcher) findViewById(R.id.sendSwitcher);
        // The action is not checked, so sendMessage runs for each touch event this listener
        // receives.
        sendSwitcher.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                activity.sendMessage();
                return false;
            }
        });

        // First request on creation, with an empty question and the third argument true.
        RetrieveFeedTask rft = new RetrieveFeedTask("", activity, true);
        rft.execute(CustomMindCredentials.CUSTOMMIND_API_URL);
        // Clearing the field fires the TextWatcher, which sets its text and shows child 0.
        chatEditText.setText("");
    }

    /**
     * Back is swallowed, so this screen stays open.
     */
    @Override
     public void onBackPressed() {
    }

    public void rateApp()
    {
        // The store app URI is tried first; if no app handles it, the ActivityNotFoundException
        // leads to the web store URL.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }

    public void sendMail(String emailAddress) {
        final String[] TO = { emailAddress };

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Contacto via CineChat");


        try {
            // The chooser lets the user pick a mail app; if none can handle the intent, a long
            // toast is shown instead.
            startActivity(Intent.createChooser(emailIntent, "Mail via..."));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, "No tenés ninguna aplicación de mail instalada", Toast.LENGTH_LONG).show();
        }
    }

    public void share(String messageSubject, String messageText, String viaText) {
        // Any failure while building or starting the share chooser is silently ignored.
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
            i.putExtra(Intent.EXTRA_TEXT, messageText);
            startActivity(Intent.createChooser(i, viaText));
        } catch(Exception e) {

        }
    }

    public void recommendApp() {
        // Sends the same text as the share menu item, but with a different chooser title.
        share("CineChat", "Mirá esta App! https://play.google.com/store/apps/details?id=" + context.getPackageName(), "Elegí por dónde recomendarme...");
    }

    private void sendMessage() {
        String question = chatEditText.getText().toString();

        // Empty or whitespace-only input is sent as "Ayuda", and the switcher spins for 200 ms as
        // feedback.
        if (question.trim().equals("")) {
            question = "Ayuda";
            activity.rotateSendSwitcher(200);
        }

        adapter.add(new ChatMessage(ChatMessage.MESSAGE_USER, question));

        // The target index comes from getCountNoTyping; the fast scroll is posted, so it runs
        // after notifyDataSetChanged below.
        int lastIndex = adapter.getCountNoTyping() - 1;
        activity.scrollToPosition(lastIndex, true);

        adapter.notifyDataSetChanged();
        // Each message gets a new task instance.
        RetrieveFeedTask rft = new RetrieveFeedTask(question, activity);
        rft.execute(CustomMindCredentials.CUSTOMMIND_API_URL);
        chatEditText.setText("");
        activity.dedicationClicks = 0;
    }

    private void rotateSendSwitcher(int duration, boolean clockwise) {
        ViewSwitcher sendSwitcher = (ViewSwitcher) findViewById(R.id.sendSwitcher);
        // Spins from 0 to 360 degrees, or to -360 when clockwise is false.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(sendSwitcher, "rotation", 0f, ((clockwise) ? 1 : -1) * 360);
        objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        objectAnimator.setDuration(duration);
        objectAnimator.start();

        View menuShareItem = findViewById(R.id.menu_share);
        // The share menu item tilts back from -15 degrees to 0 over the same duration, alongside
        // the switcher.
        ObjectAnimator shareAnimator = ObjectAnimator.ofFloat(menuShareItem, "rotation", -15f, 0f);
        shareAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        shareAnimator.setDuration(duration);
        shareAnimator.start();
    }

    private void rotateSendSwitcher(int duration) {
        rotateSendSwitcher(duration, true);
    }

    private void rotateSendSwitcher() {
        // Defaults: 300 ms, clockwise.
        rotateSendSwitcher(300);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_right, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_share:
                share("CineChat", "Mirá esta App! https://play.google.com/store/apps/details?id=" + context.getPackageName(), "Compartir CineChat via");
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share item is enabled every time the menu is prepared.
        menu.findItem(R.id.menu_share).setEnabled(true);
        return super.onPrepareOptionsMenu(menu);
    }


    public SimpleLocation getLocation() {
        return location;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates start here and stop in onPause, so they run only while the screen is in
        // the foreground.
        location.beginUpdates();
    }

    @Override
    protected void onPause() {
        location.endUpdates();
        super.onPause();
    }

    public void scrollToPosition(final int position) {
        scrollToPosition(position, false);
    }

    public void scrollToPosition(final int position, final boolean fast) {
        // Posted so the scroll runs after the list has laid out any newly added rows.
        chatHistoryListView.post(new Runnable() {
            @Override
            public void run() {
                Log.d("JAMONES", "COCIDOS");
                smoothScrollToPositionFromTop(chatHistoryListView, position, fast);
            }
        });

        Log.d("FINALLY Moving to", String.format("%d", position));
    }

    public static void smoothScrollToPositionFromTop(final AbsListView view, final int position, final boolean fast) {
        // Null when the position is not among the currently visible rows.
        View child = getChildAtPosition(view, position);
        // There's no need to scroll if child is already at top or view is already scrolled to its end
        if ((child != null) && ((child.getTop() == 0) || ((child.getTop() > 0) && !view.canScrollVertically(1)))) {
            // No scroll is needed when the row's top is already at 0, or when the row is lower but
            // the list cannot scroll further down.
            return;
        }

        // Once scrolling settles, the listener removes itself and posts setSelection to land
        // exactly on the row; it replaces any other scroll listener on this view.
        view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    view.setOnScrollListener(null);

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            view.setSelection(position);
                        }
                    });
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                boolean hideKeyboard = false;

                // For example, last rows of 500 and 400 px in an 800 px list give 900 > 800, so
                // the keyboard is hidden; this applies only on the non-fast path.
                View msgView1 = view.getChildAt(view.getChildCount() - 1);
                View msgView2 = view.getChildAt(view.getChildCount() - 2);

                if (msgView1 != null && msgView2 != null) {
                    Integer height1 = msgView1.getHeight();
                    Integer height2 = msgView2.getHeight();
                    Integer msgsHeight = height1 + height2;
                    Integer parentHeight = view.getMeasuredHeight();

                    if (msgsHeight > parentHeight) {
                        hideKeyboard = true;
                    }
                }

                if (fast) {
                    // The fast path jumps straight to the row, then aligns its top with a
                    // zero-duration smooth scroll.
                    view.setSelection(position);
                    view.smoothScrollToPositionFromTop(position, 0, 0);
                } else {
                    view.smoothScrollToPositionFromTop(position, 0);

                    // Assumes the list's context is an Activity, as it is when the list is
                    // inflated by this activity.
                    Activity currentActivity = (Activity)view.getContext();
                    View focusedView = currentActivity.getCurrentFocus();

                    if (focusedView != null && hideKeyboard) {
                        InputMethodManager imm = (InputMethodManager) currentActivity.getSystemService(INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    public static View getChildAtPosition(final AdapterView view, final int position) {
        // With first visible position 10 and position 12, the index is 2; any index outside 0 to
        // childCount-1 returns null.
        final int index = position - view.getFirstVisiblePosition();
        return (index >= 0 && index < view.getChildCount()) ? view.getChildAt(index) : null;
    }
}
