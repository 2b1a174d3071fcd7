/*
 * Sends one chat turn to the server as a form POST and puts the bot's replies into ChatActivity's
 * shared adapter. onPreExecute raises the static pendingAnswers count and adds a typing row.
 * doInBackground sends the stored cookies, device id, app version, mind credentials, location and
 * session, then merges the Set-Cookie headers back into ChatActivity.sessionCookie. It then parses
 * the JSON body and posts each answer to the UI thread. onPostExecute lowers the count; only when
 * none remain does it set the subtitle from the alive flag and clear the typing row.
 * pendingAnswersLock guards the count across tasks that run at the same time.
 */
package cm.chatbot;

import static android.content.ContentValues.TAG;

import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

class RetrieveFeedTask extends AsyncTask<String, Void, String> {

    /**
     * Shared by every instance, it counts tasks that have started but not yet reached
     * onPostExecute, and it decides whether a typing row is put back after a reply.
     */
    protected static int pendingAnswers = 0;
    protected static Lock pendingAnswersLock = new ReentrantLock();
    private Exception exception;
    private String question;
    private String answer;
    private ChatActivity activity;
	Boolean start;
	private int event_type;
    /**
     * Set only from a successful reply's "alive" field and null otherwise; onPostExecute then
     * unboxes null, which throws into its catch.
     */
    Boolean alive;

    /**
     * event_type is sent only with a question; the shorter constructors use 0 and start false.
     */
    public RetrieveFeedTask(String question, ChatActivity activity, Boolean start, int event_type){
        this.question = question;
        this.activity = activity;
		this.start = start;
		this.event_type = event_type;
    }

    public RetrieveFeedTask(String question, ChatActivity activity, Boolean start){
		this(question, activity, start, 0);
    }

    public RetrieveFeedTask(String question, ChatActivity activity){
		this(question, activity, false);
    }

    /**
     * Scanning starts over after each removal because removing shifts the later indices.
     */
    private void removeTypingMessage() {
        for (int i = 0; i < ChatActivity.adapter.getCount(); i++) {
            ChatMessage item = ChatActivity.adapter.getItem(i);
            if (item.typing) {
                ChatActivity.adapter.remove(i);
                i = 0;
            }
        }
    }

    /**
     * Removing first and then appending keeps one placeholder, at the bottom, below the latest
     * message.
     */
    private void addTypingMessageBelow() {
        removeTypingMessage();
        ChatActivity.adapter.add(new ChatMessage(ChatMessage.MESSAGE_BOT, "", true, null));
    }

	/**
	 * Builds an 8-character token, with each character picked by SecureRandom from the fixed
	 * array.
	 */
	private String randomLocalSession() {
		char[] chars = "abcdefghijklmnopqrstuvwyxzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new SecureRandom();
		for (int i = 0; i < 8; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		return sb.toString();
	}

    @Override
    protected String doInBackground(String... uri){
		Log.d("doInBackground", "MILANESA");
        String responseString = null;
        HttpClient client = new DefaultHttpClient();
        try {
            HttpPost request = new HttpPost();
            request.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			Log.d("doInBackground", "MILANESA1");
			// Stored pairs become "name=value;" each, so {a=1, b=2} gives "a=1;b=2;" in map
			// iteration order.
			if (ChatActivity.sessionCookie.size() > 0) {
				StringBuilder cookies = new StringBuilder();
				Iterator<Map.Entry<String, String>> it = ChatActivity.sessionCookie.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry pair = it.next();
					cookies.append(pair.getKey() + "=" + pair.getValue() + ";");
				}
				Log.d(TAG, "Cookies (old): " + ChatActivity.sessionCookie.keySet().toString());
				request.setHeader("Cookie", cookies.toString());
			}
			Log.d("doInBackground", "MILANESA2");
			request.setURI(new URI(uri[0]));
            List<NameValuePair> params = new ArrayList<NameValuePair>();
			String android_id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			params.add(new BasicNameValuePair("androidID", android_id));
			Log.d("AndroidID", android_id);
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			String appVersion = String.format("%d:%s", pInfo.versionCode, pInfo.versionName);
			params.add(new BasicNameValuePair("app_version", appVersion));
			params.add(new BasicNameValuePair("mind", CustomMindCredentials.CUSTOMMIND_MIND_NAME));
			params.add(new BasicNameValuePair("k", CustomMindCredentials.CUSTOMMIND_MIND_KEY));
			params.add(new BasicNameValuePair("u", ""));
			// Created once and then kept in the static field, so later requests reuse the same
			// token.
			if (ChatActivity.localSession == null) {
				ChatActivity.localSession = randomLocalSession();
			}
			double latitude = activity.getLocation().getLatitude();
			double longitude = activity.getLocation().getLongitude();
			// Both coordinates are written with 15 digits after the decimal point, as strings
			// inside the JSON text.
			String environmentString = String.format("{\"geo\": {\"lat\": \"%.15f\", \"long\": \"%.15f\"}}",
					latitude, longitude);
			params.add(new BasicNameValuePair("environment", environmentString));
			// A start request sends the fixed localSession value and then, below, the fresh token
			// as a second localSession parameter.
			if (start){
				params.add(new BasicNameValuePair("start", "1"));
				params.add(new BasicNameValuePair("localSession", "CELULAR8"));
				ChatActivity.localSession = randomLocalSession();
			}
			else {
				params.add(new BasicNameValuePair("question", question));
				params.add(new BasicNameValuePair("event_type", new Integer(event_type).toString()));

			}
			Log.d("doInBackground", "MILANESA3");
			Log.d("doInBackgroundEventType", new Integer(event_type).toString());
			params.add(new BasicNameValuePair("localSession", ChatActivity.localSession));
            request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = client.execute(request);

			Header headers[] = response.getAllHeaders();
			for(int i=0;i<headers.length;i++) {
				Header h = headers[i];
				Log.d(TAG, h.getName());
				// Keeps only the name=value part before the first ';', split at its first '=',
				// replacing any cookie of the same name. A value without '=' throws an index
				// exception, which the outer catch records.
				if (h.getName().equals("Set-Cookie")) {
					String[] cookieString = h.getValue().split(";");
					if (cookieString.length > 1) Log.d(TAG, cookieString[1]);

					String[] cookieKeyVal = cookieString[0].split("=", 2);
					Log.d(TAG, cookieKeyVal[0]);
					ChatActivity.sessionCookie.put(cookieKeyVal[0], cookieKeyVal[1]);
				}
			}

			Log.d(TAG, "Cookies (new): " + ChatActivity.sessionCookie.keySet().toString());

			// Reads the whole body, joining lines with the platform separator, so the text ends
			// with one separator.
			InputStream is = response.getEntity().getContent();
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader inb = new BufferedReader(isr);

			StringBuilder sb = new StringBuilder("");
			String line = "";
			String NL = System.getProperty("line.separator");
			while ((line = inb.readLine()) != null) {
				sb.append(line).append(NL);
			}
			inb.close();
			answer = sb.toString();
			Log.d(TAG, this.answer);
			// A body that is not a JSON object leaves msg null, so the UI gets no message, but the
			// raw text is still returned.
			JSONObject msg = null;
			try {
				msg = new JSONObject(answer);
			}
			catch (Throwable t) {
				Log.e("JSON", "Malformed JSON: \"" + this.answer + "\"");
			}
			if (msg != null) {
				Log.d(TAG, msg.get("status").toString());
				Log.d(TAG, (msg.toString()));
				Integer status = (Integer) msg.get("status");
				Log.d(TAG, status.toString());
				if (!status.equals(-1)) {
					JSONArray answers = (JSONArray) msg.get("answers-with-json");
					Log.d("Answer with JSON", answers.toString());

					// Taken from getCountNoTyping before any answer is added; for example, a count
					// of 5 gives index 4, the target of the later scroll.
					final int lastIndex = ChatActivity.adapter.getCountNoTyping() - 1;
					for (int i = 0; i < answers.length(); i++){
						final JSONObject jsonMessage;

						// The wrapper returns a missing or null jsonMessage as null instead of
						// throwing.
						JSONObjectWithNull answerWithJSON = JSONObjectWithNull.create((JSONObject) answers.get(i));
						final String ans = answerWithJSON.get("text").toString();
						jsonMessage = (JSONObject) answerWithJSON.get("jsonMessage");
						Log.d("Answer[i] text", ans);

						// This task's own decrement comes only in onPostExecute, so the count
						// still includes it here and a typing row goes back under each answer
						// while the count is above zero.
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								removeTypingMessage();
								ChatActivity.adapter.add(new ChatMessage(ChatMessage.MESSAGE_BOT, ans, false, jsonMessage));
								pendingAnswersLock.lock();
								try {
									if (pendingAnswers > 0) {
										addTypingMessageBelow();
									}
								} finally {
									pendingAnswersLock.unlock();
								}
							}
						});
					}

					Log.d("MENSAJE", msg.toString());
					// If the key is absent, get throws; the outer catch stores the exception, and
					// alive stays null.
					alive = (Boolean) msg.get("alive");

					Log.d(TAG, String.format("Moving to %d", lastIndex));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.scrollToPosition(lastIndex);
							ChatActivity.adapter.notifyDataSetChanged();
						}
					});
				}
				else {
					// A status of -1 produces a single "OFF" bot message in place of answers.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeTypingMessage();
							ChatActivity.adapter.add(new ChatMessage(ChatMessage.MESSAGE_BOT, "OFF"));
							pendingAnswersLock.lock();
							try {
								if (pendingAnswers > 0) {
									addTypingMessageBelow();
								}
							} finally {
								pendingAnswersLock.unlock();
							}
						}
					});
				}
			}
            responseString = sb.toString();
        } catch (Exception e) {
            // Any failure, from the URI through the network to JSON, ends here, and null is
            // returned.
            this.exception = e;
        } finally {
            // A new client is made for each call, so its connections are released every time.
            client.getConnectionManager().shutdown();
        }
        return responseString;
    }

    @Override
	protected void onPreExecute(){
        pendingAnswersLock.lock();
        try {
            pendingAnswers++;
            activity.getActionBar().setSubtitle("escribiendo...");
            addTypingMessageBelow();
        } finally {
            pendingAnswersLock.unlock();
        }
    }
	
    @Override
	protected void onPostExecute(String feed) {
        Log.d("doInBackground", "PEPITO");
        pendingAnswersLock.lock();
        try {
            // Tasks that finish earlier leave the subtitle and the typing row unchanged; only the
            // last one to finish updates them.
            pendingAnswers--;
            if (pendingAnswers == 0) {
                boolean stillAlive = false;
                try {
                    // false falls through to the last-seen subtitle without a toast; null throws,
                    // shows the toast, and then also falls through.
                    if (alive) {
                        activity.getActionBar().setSubtitle("en línea");
                        stillAlive = true;
                    }
                } catch (Exception e){
                    CharSequence text = "Hay problemas de conexión...";
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(ChatActivity.context, text, duration);
                    toast.show();
                }
                if (!stillAlive) {
                    // "kk" gives hours 1 to 24, so five past two in the afternoon shows as 14:05.
                    String timeStr = DateFormat.format("kk:mm", new Date()).toString();
                    activity.getActionBar().setSubtitle("última vez a las " + timeStr);
                }
                removeTypingMessage();
            }
        } finally {
            pendingAnswersLock.unlock();
        }
    }
	
	protected void onProgressUpdate() {
    }
}
