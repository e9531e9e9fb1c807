/*
 * Exercises the accessor's single-column operations against the live "image" column family: object
 * put/get, raw byte put/get, presence checks, removal, and the overloads that take a repeat count.
 * JUnit builds a new test instance per method, so each test gets its own nanoTime-based row key
 * and never sees columns written by another test.
 */
package imagedb;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cassandra.thrift.NotFoundException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// Runs against the local Cassandra that bin/services starts; one accessor serves the whole class
// because close() shuts down the shared cluster.
public class CassandraAccessorTest {
    static CassandraAccessor ca;

    /**
     * The key is an instance field, so it is regenerated for every test method while the accessor
     * stays shared.
     */
    final String cid = "test" + System.nanoTime();

    @BeforeClass
    public static void connect() throws Exception {
        ca = new CassandraAccessor();
    }

    @AfterClass
    public static void disconnect() {
        ca.close();
    }

    @Test
    public void putAndGet() throws Exception {
        ArrayList<String> value = new ArrayList<String>(Arrays.asList("a", "b"));
        ca.put(cid, value, "image", "list");
        assertEquals(value, ca.get(cid, "image", "list"));

        // A stored null reads back as null. That is distinct from an absent column, which throws
        // NotFoundException instead of returning null.
        ca.put(cid, null, "image", "nothing");
        assertNull(ca.get(cid, "image", "nothing"));

        try {
            ca.get(cid, "image", "absent");
            fail("absent column must throw");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void putrawAndGetraw() throws Exception {
        ca.putraw(cid, new byte[]{1, 2, 3}, "image", "raw");
        assertArrayEquals(new byte[]{1, 2, 3}, ca.getraw(cid, "image", "raw"));

        // Raw null is stored as an empty value, so it reads back as a zero-length array rather
        // than null.
        ca.putraw(cid, null, "image", "empty");
        assertArrayEquals(new byte[0], ca.getraw(cid, "image", "empty"));
    }

    @Test
    public void isPresent() {
        ca.put(cid, "x", "image", "a");
        assertTrue(ca.isPresent(cid, "image", "a"));
        // Column b was never written under this key, so it counts as absent.
        assertFalse(ca.isPresent(cid, "image", "b"));
    }

    @Test
    public void removeAndRemoveAll() {
        ca.put(cid, "x", "image", "a");
        ca.put(cid, "y", "image", "b");
        ca.remove(cid, "image", "a");
        assertFalse(ca.isPresent(cid, "image", "a"));
        assertTrue(ca.isPresent(cid, "image", "b"));

        // removeAll drops every remaining column of the row, including b, which survived the
        // single-column remove above.
        ca.removeAll(cid, "image");
        assertFalse(ca.isPresent(cid, "image", "b"));
    }

    @Test
    public void retryingOverloads() throws Throwable {
        // With a repeat count of 3 and the store reachable, each call succeeds on its first
        // attempt and returns as the plain overload would.
        ca.put(cid, "v", "image", "a", 3);
        assertEquals("v", ca.get(cid, "image", "a", 3));
        assertEquals(true, ca.isPresent(cid, "image", "a", 3));
        ca.putraw(cid, new byte[]{7}, "image", "raw", 3);
        assertArrayEquals(new byte[]{7}, (byte[]) ca.getraw(cid, "image", "raw", 3));

        // After removal, NotFoundException still reaches the caller through the retrying get
        // overload.
        ca.remove(cid, "image", "a", 3);
        try {
            ca.get(cid, "image", "a", 3);
            fail("absent column must throw");
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void whattype() {
        Object value = "x";
        // whattype hands back the very object it is given, so identity is checked, not equality.
        assertSame(value, ca.whattype(value));
    }
}
