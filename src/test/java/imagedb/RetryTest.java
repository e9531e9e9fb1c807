/*
 * Checks the retry rules of the repeat-count overloads. A HUnavailableException is retried after
 * REPEATDELAY seconds, while other failures, or a failure on the last attempt, propagate
 * unchanged. A count of zero makes no call and yields null. Flaky counts its calls and throws
 * queued failures before returning "ok".
 */
package imagedb;

import static org.junit.Assert.*;

import java.net.UnknownHostException;
import java.util.LinkedList;

import me.prettyprint.hector.api.exceptions.HTimedOutException;
import me.prettyprint.hector.api.exceptions.HUnavailableException;

import org.junit.Before;
import org.junit.Test;

// Drives tryRepeatedly through the public get(..., repeat): the overload looks up get(String,
// String, String) and invokes it on this subclass, which fails as told.
public class RetryTest {
    static class Flaky extends CassandraAccessor {
        /**
         * One queued failure is thrown per call, in order; once the queue is empty, get returns
         * "ok".
         */
        final LinkedList<RuntimeException> failures = new LinkedList<RuntimeException>();
        int calls;

        Flaky() throws UnknownHostException {
            super("retry-test");
        }

        @Override
        public Object get(String cid, String cf, String attribute) {
            calls++;
            if (!failures.isEmpty())
                throw failures.removeFirst();
            return "ok";
        }
    }

    /**
     * Built once and kept static because each accessor opens a cluster. reset clears the queue and
     * counter before every test, so the tests do not depend on their order.
     */
    static Flaky flaky;

    @Before
    public void reset() throws Exception {
        if (flaky == null)
            flaky = new Flaky();
        flaky.failures.clear();
        flaky.calls = 0;
    }

    @Test
    public void listedFailureIsRetriedAfterPause() throws Throwable {
        flaky.failures.add(new HUnavailableException("down"));
        long start = System.currentTimeMillis();
        assertEquals("ok", flaky.get("k", "image", "a", 2));
        assertEquals(2, flaky.calls);
        // REPEATDELAY is in seconds, hence the factor 1000 against the millisecond clock; one
        // failure means one pause before the second call.
        assertTrue(System.currentTimeMillis() - start >= CassandraAccessor.REPEATDELAY * 1000);
    }

    @Test
    public void otherFailureIsRethrownAtOnce() throws Throwable {
        HTimedOutException timeout = new HTimedOutException("slow");
        flaky.failures.add(timeout);
        try {
            flaky.get("k", "image", "a", 3);
            fail("must rethrow");
        } catch (HTimedOutException e) {
            assertSame(timeout, e);
        }
        // A single call shows the timeout was not retried, even with attempts left.
        assertEquals(1, flaky.calls);
    }

    @Test
    public void lastAttemptRethrows() throws Throwable {
        flaky.failures.add(new HUnavailableException("down"));
        try {
            flaky.get("k", "image", "a", 1);
            fail("must rethrow");
        } catch (HUnavailableException expected) {
        }
        // With a repeat count of 1, the only attempt is also the last, so even the retryable
        // HUnavailableException propagates.
        assertEquals(1, flaky.calls);
    }

    @Test
    public void repeatZeroReturnsNull() throws Throwable {
        // A repeat count of zero makes no attempt, so get is never invoked and null is returned.
        assertNull(flaky.get("k", "image", "a", 0));
        assertEquals(0, flaky.calls);
    }
}
