/*
 * Receives a parsed JSON object, or null when parsing fails.
 */
package app.http;

import org.json.JSONObject;

public interface JsonCallback {
    void onJson(JSONObject dict);
}
