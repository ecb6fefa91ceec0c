/*
 * Callback interface that delivers a result string tagged with an integer id.
 */
package app.bridge;

public interface ResultCallback {
    void onResult(int id, String result);
}
