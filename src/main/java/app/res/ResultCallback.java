/*
 * Delivers one UpdateEvent to the implementer as a result.
 */
package app.res;

public interface ResultCallback {
    void onResult(UpdateEvent result);
}
