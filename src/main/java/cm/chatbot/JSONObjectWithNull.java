/*
 * Copies a JSONObject by reparsing its text. Its get returns Java null instead of throwing, both
 * for absent keys and for JSON null values. create returns null if the copy fails.
 */
package cm.chatbot;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONObjectWithNull extends JSONObject {

    private JSONObjectWithNull(JSONObject json) throws JSONException {
        super(json.toString());
    }

    public static JSONObjectWithNull create(JSONObject json) {
        JSONObjectWithNull jsonown = null;
        try {
            jsonown = new JSONObjectWithNull(json);
        } catch (Exception e) {}
        return jsonown;
    }

    @Override
    public Object get(String name) {
        if (!isNull(name)) {
            try {
                return super.get(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
