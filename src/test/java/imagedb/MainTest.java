/*
 * Runs CassandraAccessor.main and checks that it stores null under row "tester", column "ahoj",
 * and that its standard error output ends with "DONE.".
 */
package imagedb;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MainTest {
    @Test
    public void mainStoresNullUnderTester() throws Exception {
        CassandraAccessor check = new CassandraAccessor("main-test");
        // Removing the column first proves the later null comes from main, since reading an absent
        // column throws instead of returning null.
        check.remove("tester", "image", "ahoj");

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush pushes main's output into the buffer before it is inspected.
        System.setErr(new PrintStream(captured, true));
        try {
            CassandraAccessor.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(captured.toString().endsWith("DONE."));
        assertNull(check.get("tester", "image", "ahoj"));
        check.close();
    }
}
