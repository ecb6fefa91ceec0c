/*
 * Receives named boolean and array results, then one completion call.
 */
package app.res;

import org.json.JSONArray;

public interface BatchCallback {
    void onBool(String title, boolean value);

    void onList(String title, String key, JSONArray array);

    void onFinish();
}
