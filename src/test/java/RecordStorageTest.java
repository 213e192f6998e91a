/*
 * Checks that RecordStorage writes, reads back and overwrites record 1 of a named store inside the
 * emulator started once for the class, and that loading from a store no test writes gives null.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RecordStorageTest {
    @BeforeClass
    public static void emulator() throws Exception {
        MidpTestSupport.start(MidpTestSupport.EmptyMidlet.class);
    }

    @Test
    public void savesLoadsAndReplacesRecordOne() {
        RecordStorage storage = new RecordStorage("save");
        assertTrue(storage.saveRecord(1, new byte[] {1, 2, 3}));
        assertArrayEquals(new byte[] {1, 2, 3}, storage.loadRecord(1));
        // A second save of record 1 replaces its bytes, not appends.
        assertTrue(storage.saveRecord(1, new byte[] {9}));
        assertArrayEquals(new byte[] {9}, storage.loadRecord(1));
    }

    @Test
    public void loadFromAbsentStoreIsNull() {
        assertNull(new RecordStorage("absent").loadRecord(1));
    }
}
