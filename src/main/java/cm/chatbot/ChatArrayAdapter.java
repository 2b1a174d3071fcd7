/*
 * Turns each ChatMessage into a newly inflated row, choosing its layout from the message's flags
 * and its jsonMessage. Picture rows get their own ImageAdapter grid, and offer rows get their
 * fields and a buy button whose intent carries the whole offer. sendByPressing is the sending
 * path: it appends the user's row and hands the text to a RetrieveFeedTask bound to the owning
 * ChatActivity.
 */
package cm.chatbot;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;

import cm.utils.CMUtils;
import needle.Needle;

/**
 * The chat's rows: user and bot messages, the typing placeholder, and bot answers whose jsonMessage
 * holds "images" (a grid of pictures) or "to_buy" (a ticket offer that opens BuyingActivity).
 */
public class ChatArrayAdapter extends ArrayAdapter<ChatMessage> {
    /**
     * Serves as the task's host and as the context that starts BuyingActivity from a row's button.
     */
    private ChatActivity activity;

    public ChatArrayAdapter(Context context, ChatActivity activity) {
        super(context, R.layout.chat_message_bot);
        this.activity = activity;
    }

    /**
     * Looks the message up first so the object overload of remove does the work, which removes the
     * row holding that very object.
     */
    public void remove(int position) {
        remove(getItem(position));
    }

    /**
     * Counts the real messages by skipping every typing placeholder; an empty adapter gives 0.
     */
    public int getCountNoTyping() {
        int count = 0;
        for (int i = 0; i < getCount(); i++) {
            if (!getItem(i).typing) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adds the text as the user's message and sends it to the chat service with the event type.
     */
    public void sendByPressing(String text, int eventType) {
        add(new ChatMessage(ChatMessage.MESSAGE_USER, text));
        // The event type travels with the text, and the request always goes to the service's base
        // address.
        RetrieveFeedTask rft = new RetrieveFeedTask(text, activity, false, eventType);
        rft.execute(CustomMindCredentials.CUSTOMMIND_API_URL);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatMessage message = getItem(position);
        JSONObject json = message.jsonMessage;
        // The checks run in priority order: a typing row wins over everything, and a user row
        // ignores any jsonMessage. "images" wins over "to_buy" when both keys are present, and
        // anything else falls back to the plain bot layout.
        int layout = R.layout.chat_message_bot;
        if (message.typing) {
            layout = R.layout.chat_message_typing;
        } else if (message.type == ChatMessage.MESSAGE_USER) {
            layout = R.layout.chat_message_user;
        } else if (json != null && json.has("images")) {
            layout = R.layout.chat_images_grid;
        } else if (json != null && json.has("to_buy")) {
            layout = R.layout.chat_to_buy;
        }

        // Rows differ in layout, so none is recycled.
        View row = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        // Some layouts may have no R.id.text view, so the null check leaves those rows without a
        // text.
        TextView text = (TextView) row.findViewById(R.id.text);
        if (text != null) {
            text.setText(message.text);
        }

        if (layout == R.layout.chat_images_grid) {
            // Each picture row gets its own adapter with a one-thread pool, so its downloads run
            // one after another. Cells are 100 dp in pixels, and 0.70f is the width-to-height
            // aspect a kept picture must match (the tests keep 70×100 and refuse 100×100).
            ImageAdapter gridAdapter = new ImageAdapter(getContext(), activity, Needle.onBackgroundThread().withThreadPoolSize(1),
                    CMUtils.pixelsFromDPs(100, getContext()), 0.70f);
            ((GridView) row.findViewById(R.id.grid)).setAdapter(gridAdapter);
            JSONArray images = json.optJSONArray("images");
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                // A missing "youtube" key yields null rather than an empty string, and
                // ImageAdapter then reports no video for that picture.
                gridAdapter.add(image.optString("url"), image.optString("name"), image.optString("youtube", null));
            }
        } else if (layout == R.layout.chat_to_buy) {
            // Final because the click listener reads it later, when the button is pressed.
            final JSONObject offer = json.optJSONObject("to_buy");
            ((TextView) row.findViewById(R.id.movie)).setText(offer.optString("movie"));
            ((TextView) row.findViewById(R.id.complex)).setText(offer.optString("complex"));
            ((TextView) row.findViewById(R.id.date)).setText(offer.optString("date"));
            ((TextView) row.findViewById(R.id.time)).setText(offer.optString("time"));
            row.findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every key of the offer becomes an extra that BuyingActivity reads.
                    Intent intent = new Intent(activity, BuyingActivity.class);
                    // For the tests' offer this copies movie, complex, date, time, image, url and
                    // cancel_options; optString turns any non-string value into its string form.
                    Iterator<String> keys = offer.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        intent.putExtra(key, offer.optString(key));
                    }
                    activity.startActivity(intent);
                }
            });
        }
        return row;
    }
}
