/*
 * Immutable record of a name, a path and a timestamp, with a null-safe validity check that looks
 * only at the name.
 */
package app.model;

import android.text.TextUtils;

public class Record {
    public final String name;
    public final String path;
    public final long timestamp;

    public Record(String name, String path, long timestamp) {
        this.name = name;
        this.path = path;
        this.timestamp = timestamp;
    }

    public String getName() {
        return this.name;
    }

    public String getPath() {
        return this.path;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    /**
     * A null record or a null or empty name is invalid; path and timestamp are never checked.
     */
    public static boolean isInvalid(Record record) {
        return record == null || TextUtils.isEmpty(record.name);
    }
}
