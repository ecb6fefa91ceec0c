/*
 * Receives one key and value string pair per call.
 */
package app.res;

public interface PairCallback {
    void onPair(String key, String value);
}
