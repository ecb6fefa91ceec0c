package app.res;

/**
 * Update progress sent to the progress listener: type 1 created, 2 destroyed, 3 download started,
 * 4 all downloaded, 5 progress (file and byte counts set).
 */
public class UpdateEvent {
    public int type;
    /**
     * These counts hold meaning only on type 5 events, per the type list above.
     */
    public int fileTotal;
    public int fileCount;
    public int byteTotal;
    public int byteCount;
}
