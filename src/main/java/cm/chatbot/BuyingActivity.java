/*
 * Shows a purchase screen for one chosen movie showing and reports what the user does there back
 * to the chat. The movie, complex, date, time, poster image, purchase URL and cancel options all
 * come from intent extras. The purchase URL opens in a WebView. Events go to the chat through the
 * ChatActivity found in its static context field, so a ChatActivity must already exist. Each page
 * start sends URL_VISITED, the bought button sends BOUGHT, and cancelling through the button or
 * back opens a dialog where every option but the last sends CANCELED.
 */
package cm.chatbot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;
import android.widget.TextView;

import cm.utils.CMUtils;

import java.util.Arrays;
import java.util.List;

import needle.BackgroundThreadExecutor;
import needle.Needle;

public class BuyingActivity extends Activity {
    /**
     * Static handle to the latest instance, set in onCreate so other classes can reach this
     * screen.
     */
    public static Context context;
    private ChatActivity chatActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The cast only works if ChatActivity.context currently holds a ChatActivity; every event
        // sent from this screen goes through this reference.
        chatActivity = (ChatActivity) ChatActivity.context;

        setContentView(R.layout.activity_buying);

        ActionBar ab = getActionBar();
        ab.setTitle("CineChat - Comprando...");

        ((TextView) findViewById(R.id.textMovie)).setText(getIntent().getExtras().getString("movie"));
        ((TextView) findViewById(R.id.textComplex)).setText(getIntent().getExtras().getString("complex"));

        ((TextView) findViewById(R.id.textDate)).setText(getIntent().getExtras().getString("date")
                .concat(" - ").concat(getIntent().getExtras().getString("time")));

        GridView imageGridView = (GridView) findViewById(R.id.grid);
        // A pool of one background thread, so the adapter's image work runs one task at a time.
        BackgroundThreadExecutor threadExecutor = Needle.onBackgroundThread().withThreadPoolSize(1);
        float aspectRatio = 0.70f;
        int columnWidth = CMUtils.pixelsFromDPs(42, context);
        ImageAdapter gridAdapter = new ImageAdapter(context, chatActivity, threadExecutor, columnWidth, aspectRatio);
        imageGridView.setAdapter(gridAdapter);
        // The grid holds just the poster from the "image" extra with an empty caption;
        // notifyDataSetChanged and requestLayout make it draw.
        gridAdapter.add(getIntent().getExtras().getString("image"), "", null, null);
        gridAdapter.notifyDataSetChanged();
        imageGridView.requestLayout();

        String URL = getIntent().getExtras().getString("url");

        WebView webView = (WebView) findViewById(R.id.webview);
        // JavaScript is enabled so the purchase pages' scripts can run.
        webView.getSettings().setJavaScriptEnabled(true);

        final BuyingActivity buyingActivity = this;
        // The controller keeps link navigation inside this WebView and reports each page start to
        // the chat.
        webView.setWebViewClient(new WebViewController(this));

        webView.loadUrl(URL);

        TextView cancelButton = (TextView) findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyingActivity.cancelPurchase();
            }
        });

        TextView boughtButton = (TextView) findViewById(R.id.buttonBought);
        boughtButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buyingActivity.finish();
                // The activity finishes first, then the chat adapter receives the fixed text
                // "Compré" as a BOUGHT event.
                chatActivity.adapter.sendByPressing("Compré", CustomMindEventTypes.BOUGHT);
            }
        });

        // The instructions dialog appears on every creation of the screen; its only button just
        // dismisses it.
        AlertDialog.Builder instructionsAlert = new AlertDialog.Builder(this);
        instructionsAlert.setTitle("¿Cómo compro?");
        instructionsAlert.setMessage("Elegí la función seleccionada y una vez realizada la compra pulsá 'Ya compré'.");
        instructionsAlert.setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        instructionsAlert.show();
    }

    private void cancelPurchase() {
        // cancel_options is a semicolon-separated list; for example "A;B;Seguir" gives three
        // items, where picking 0 or 1 finishes and sends that text, and picking 2 only closes the
        // dialog.
        final List<String> listItems = Arrays.asList(getIntent().getExtras().getString("cancel_options").split(";"));
        final CharSequence[] charSequenceItems = listItems.toArray(new CharSequence[listItems.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final BuyingActivity buyingActivity = this;
        AlertDialog cancelDialog = builder.setTitle("¿Cancelar compra?").setItems(charSequenceItems, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The last option keeps the purchase going
                if (which < (listItems.size() - 1)) {
                    buyingActivity.finish();
                    chatActivity.adapter.sendByPressing(listItems.get(which), CustomMindEventTypes.CANCELED);
                }
            }
        }).create();
        cancelDialog.show();
    }

    /**
     * Back opens the same cancel dialog instead of leaving the screen directly.
     */
    @Override
    public void onBackPressed() {
        cancelPurchase();
    }

    public class WebViewController extends WebViewClient {
        private BuyingActivity activity;

        public WebViewController(BuyingActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // The URL of each page that starts loading is sent to the chat as a URL_VISITED event.
            activity.chatActivity.adapter.sendByPressing(url, CustomMindEventTypes.URL_VISITED);
        }
    }

}
