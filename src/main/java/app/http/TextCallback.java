/*
 * Receives the response body text, or a fixed failure JSON string.
 */
package app.http;

public interface TextCallback {
    void onText(String result);
}
