/*
 * Reports whether a caller has asked for the work to stop.
 */
package app.res;

public interface Cancellable {
    boolean isCancelled();
}
