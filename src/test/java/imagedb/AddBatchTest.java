/*
 * Checks that CassandraAccessor.addBatch copies the image files for a range of MariaDB image ids
 * into the Cassandra "image" column under each row's cid. It also checks that ids without a file
 * are logged in cassandra_insert_error, that values already stored are left alone, and that the
 * static JDBC connection is closed. The test seeds three rows with fresh cids, writes files for
 * two of them, and runs addBatch twice.
 */
package imagedb;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs against the local MariaDB flickr database and Cassandra that bin/services sets up.
public class AddBatchTest {
    static final String JDBC = "jdbc:mysql://localhost:3306/flickr";

    @Rule
    public TemporaryFolder images = new TemporaryFolder();

    @Test
    public void addBatchStoresFilesReportsMissingSkipsPresentAndClosesConnection() throws Exception {
        // Both properties are set before the accessor is built. The image folder ends with a
        // slash, and the files below are written in it as <cid>.jpg.
        System.setProperty("imagedb.jdbc", JDBC);
        System.setProperty("imagedb.images", images.getRoot() + "/");
        Connection db = DriverManager.getConnection(JDBC, "FlickrDownloader", "<password>");
        // Clearing ids 900001–900003 first lets the test rerun after an earlier failed run without
        // duplicate-key errors on the inserts below.
        db.createStatement().executeUpdate("DELETE FROM image WHERE id BETWEEN 900001 AND 900003");
        db.createStatement().executeUpdate("DELETE FROM cassandra_insert_error WHERE image_id BETWEEN 900001 AND 900003");
        String[] cids = new String[3];
        PreparedStatement insert = db.prepareStatement("INSERT INTO image (id, cid) VALUES (?, ?)");
        for (int i = 0; i < 3; i++) {
            // nanoTime plus the index gives each row a cid that no earlier run used, so Cassandra
            // rows left from those runs cannot satisfy the assertions.
            cids[i] = "cid" + System.nanoTime() + i;
            insert.setInt(1, 900001 + i);
            insert.setString(2, cids[i]);
            insert.executeUpdate();
        }
        File first = new File(images.getRoot(), cids[0] + ".jpg");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(images.getRoot(), cids[1] + ".jpg").toPath(), new byte[]{4, 5});
        // cids[2] has no file

        CassandraAccessor ca = new CassandraAccessor();
        ca.addBatch(900001, 900003);
        // addBatch itself closes the shared static connection, so the test must reach the database
        // through its own connection.
        assertTrue(CassandraAccessor.dbConnect.isClosed());
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) ca.get(cids[0], "image", "image"));
        assertArrayEquals(new byte[]{4, 5}, (byte[]) ca.get(cids[1], "image", "image"));
        assertFalse(ca.isPresent(cids[2], "image", "image"));
        ResultSet errors = db.createStatement().executeQuery(
                "SELECT image_id FROM cassandra_insert_error WHERE image_id BETWEEN 900001 AND 900003");
        // Exactly one error row is expected: 900003, the id whose file was never written.
        assertTrue(errors.next());
        assertEquals(900003, errors.getInt(1));
        assertFalse(errors.next());

        // A second run leaves stored images as they are, though the file changed.
        Files.write(first.toPath(), new byte[]{9});
        // The file for cids[0] now holds {9}, yet the stored bytes stay {1, 2, 3}, because rows
        // already present are skipped.
        ca.addBatch(900001, 900003);
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) ca.get(cids[0], "image", "image"));
        ca.close();
        db.close();
    }
}
