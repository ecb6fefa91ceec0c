/*
 * Record.isInvalid rejects null and an empty first field, while a null second field with 0 as the
 * third still passes.
 */
package app.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    @Test
    public void recordWithoutNameIsInvalid() {
        assertTrue(Record.isInvalid(null));
        assertTrue(Record.isInvalid(new Record("", "p", 1)));
        assertFalse(Record.isInvalid(new Record("n", null, 0)));
    }
}
