/*
 * Covers the constructors that take a cluster name and read/write consistency level names, the
 * MyConsistancyLevel policy built from those names, and close(). Each test uses its own cluster
 * name, so one test's close leaves the others working.
 */
package imagedb;

import static org.junit.Assert.*;

import me.prettyprint.cassandra.service.OperationType;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.exceptions.HectorException;

import org.junit.Test;

// Each accessor here has a cluster name of its own, so closing one leaves the others working.
public class ConstructorTest {
    @Test
    public void namedClusterAndLevels() throws Exception {
        CassandraAccessor ca = new CassandraAccessor("levels-test", "QUORUM", "ONE");
        String cid = "test" + System.nanoTime();
        ca.put(cid, "v", "image", "a");
        assertEquals("v", ca.get(cid, "image", "a"));

        CassandraAccessor.MyConsistancyLevel levels = ca.new MyConsistancyLevel("QUORUM", "ONE");
        // READ gets the first name and WRITE the second; the column family argument does not
        // change the WRITE answer.
        assertEquals(HConsistencyLevel.QUORUM, levels.get(OperationType.READ));
        assertEquals(HConsistencyLevel.ONE, levels.get(OperationType.WRITE, "image"));
        // META_READ is not governed by the given names: it yields ONE even when both are ALL.
        assertEquals(HConsistencyLevel.ONE, ca.new MyConsistancyLevel("ALL", "ALL").get(OperationType.META_READ));
        ca.close();
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownLevelName() throws Exception {
        // An unknown level name such as SOME makes the constructor itself throw, before any read
        // or write.
        new CassandraAccessor("bad-level-test", "SOME", "ALL");
    }

    @Test
    public void closeShutsDownTheCluster() throws Exception {
        CassandraAccessor ca = new CassandraAccessor("close-test");
        ca.close();
        try {
            // Once close has shut down the cluster, any write fails with a HectorException.
            ca.put("test", "v", "image", "a");
            fail("a closed accessor must not write");
        } catch (HectorException expected) {
        }
    }
}
