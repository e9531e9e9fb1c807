/*
 * Wraps the Hector client to write, read, check and delete single columns in the "image" keyspace,
 * addressed by a string row key, a column family and a column name. The constructor builds the
 * cluster and keyspace handles once, and each data method then creates a fresh query or mutator on
 * that keyspace. Each operation except removeAll also has an overload with a repeat count, which
 * calls the plain version by reflection through tryRepeatedly and pauses and retries on
 * unavailability or transport errors. addBatch copies image files listed by a SQL query into the
 * image column family and records file read failures in the SQL database through the static
 * connection it shares with reportImage.
 */
package imagedb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Set;

import me.prettyprint.cassandra.connection.ConcurrentHClientPool;
import me.prettyprint.cassandra.connection.LoadBalancingPolicy;
import me.prettyprint.cassandra.serializers.BytesArraySerializer;
import me.prettyprint.cassandra.serializers.ObjectSerializer;
import me.prettyprint.cassandra.serializers.StringSerializer;
import me.prettyprint.cassandra.service.CassandraHost;
import me.prettyprint.cassandra.service.CassandraHostConfigurator;
import me.prettyprint.cassandra.service.FailoverPolicy;
import me.prettyprint.cassandra.service.OperationType;
import me.prettyprint.hector.api.Cluster;
import me.prettyprint.hector.api.ConsistencyLevelPolicy;
import me.prettyprint.hector.api.HConsistencyLevel;
import me.prettyprint.hector.api.Keyspace;
import me.prettyprint.hector.api.beans.HColumn;
import me.prettyprint.hector.api.exceptions.HUnavailableException;
import me.prettyprint.hector.api.exceptions.HectorTransportException;
import me.prettyprint.hector.api.factory.HFactory;
import me.prettyprint.hector.api.mutation.Mutator;
import me.prettyprint.hector.api.query.ColumnQuery;
import me.prettyprint.hector.api.query.CountQuery;
import me.prettyprint.hector.api.query.QueryResult;

import org.apache.cassandra.thrift.NotFoundException;
import org.apache.log4j.Logger;

// This class provides simplified access to Cassandra within our cluster.
public class CassandraAccessor {
    /**
     * Used only by main in this class.
     */
    private static Logger log = Logger.getLogger(CassandraAccessor.class);
    
    /**
     * addBatch assigns this field and closes the connection in its finally block, and reportImage
     * reads it, so it is only usable while an addBatch run is in progress.
     */
    static Connection dbConnect; // only for insertion error notification purposes

    final static String CLUSTER = "cmpgrid_cassandra";  //this is in cassandra.yaml

    final static String KEYSPACE = "image";

    /**
     * In seconds: makePause sleeps one second per unit, so 5 gives five one-second sleeps before
     * the next attempt.
     */
    final static int REPEATDELAY = 5; // Time between reattempts to access Cassandra during read/write with failover

    final static int DOWNED_HOSTS_DELAY_IN_SECONDS = 5; // This is a pause for Cassandra to get operational again

    /**
     * In milliseconds.
     */
    final static int CASSANDRA_THRIFT_SOCKET_TIMEOUT = 60000; // 60 seconds

    final static int RETRY_DOWNED_HOSTS_QUEUE_SIZE = 1000;

    final static int MAX_ACTIVE = 15; // Max activ in pool

    /**
     * put stores this marker in place of a null value, and get turns it back into null, so a
     * stored null can be told apart from a missing column, which throws NotFoundException.
     */
    final static public class EmptyValue implements Serializable {}

    protected final class MyLoadBalancingPolicy implements LoadBalancingPolicy {

        @Override
        public ConcurrentHClientPool getPool(Collection<ConcurrentHClientPool> pools, Set<CassandraHost> excludeHosts) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Gives fixed levels per operation type; the column family name is ignored by the two-argument
     * get.
     */
    protected final class MyConsistancyLevel implements ConsistencyLevelPolicy {
        HConsistencyLevel write;
        HConsistencyLevel read;

        @Override
        public HConsistencyLevel get(final OperationType op) {
            switch (op) {
            case READ:
                return read;
            case WRITE:
                return write;
            }
            // Reached for any operation type other than READ or WRITE.
            return HConsistencyLevel.ONE; // default
        }

        @Override
        public HConsistencyLevel get(final OperationType op, final String cfName) {
            return get(op);
        }

        /**
         * HConsistencyLevel.valueOf throws IllegalArgumentException for a name that is not a
         * constant, so a bad level string fails at construction.
         */
        public MyConsistancyLevel(String read, String write) {
            this.write = HConsistencyLevel.valueOf(write);
            this.read = HConsistencyLevel.valueOf(read);
        }

        public MyConsistancyLevel() {
            this("ONE", "ALL");
        }
    }
    
    protected Cluster m_cluster;

    protected Keyspace m_keyspace;
    
    // Having a constant empty data array is better when we only need to know file's presence but save the space and time
    final static byte[] emptyValue = new byte[0];
    

    /**
     * Every constructor delegates to the four-argument one. The defaults are the CLUSTER name,
     * reads at ONE and writes at ALL.
     */
    public CassandraAccessor() throws UnknownHostException {
        this(CLUSTER, "ONE", "ALL"); // ONE is the more lenient reading consistency level
    }

    public CassandraAccessor(String cluster) throws UnknownHostException {
        this(cluster, "ONE", "ALL");
    }

    public CassandraAccessor(String readConsistencyLevel, String writeConsistencyLevel) throws UnknownHostException {
        this(CLUSTER, readConsistencyLevel, writeConsistencyLevel);
    }

    public CassandraAccessor(String cluster, String readConsistencyLevel, String writeConsistencyLevel) throws UnknownHostException {

        // Seeds the client with the local host name and one more fixed node, both on Thrift port
        // 9160. Auto discovery then adds the other ring members.
        final CassandraHostConfigurator chc = new CassandraHostConfigurator(Inet4Address.getLocalHost().getHostName()+":9160,cassandra-node.example:9160");
        chc.setAutoDiscoverHosts(true);
        chc.setCassandraThriftSocketTimeout(CASSANDRA_THRIFT_SOCKET_TIMEOUT);
        chc.setMaxActive(MAX_ACTIVE);
        chc.setRetryDownedHosts(true);
//Man, set this delay so that Cassandra has time to check current status of nodes so that all hosts are reanimated successfully.
        chc.setRetryDownedHostsDelayInSeconds(DOWNED_HOSTS_DELAY_IN_SECONDS);
        chc.setRetryDownedHostsQueueSize(RETRY_DOWNED_HOSTS_QUEUE_SIZE);

        // Hector-level failover: up to three retries on other hosts with 200 ms between them,
        // below the slower whole-call retries done by tryRepeatedly.
        FailoverPolicy fp = new FailoverPolicy(3, 200);

        // HFactory returns the cluster already registered under this name if there is one, in
        // which case this configurator is not applied.
        m_cluster = HFactory.getOrCreateCluster(cluster, chc);
        
        m_keyspace = HFactory.createKeyspace(KEYSPACE, m_cluster, new MyConsistancyLevel(readConsistencyLevel, writeConsistencyLevel), fp);
    }

    /**
     * Start and end of the range are both the attribute name, so the count is 0 or 1. It is true
     * whenever the column exists, even when its stored value is empty.
     */
    public boolean isPresent(String cid, String cf, String attribute) {
        CountQuery<String, String> countQuery = HFactory.createCountQuery(m_keyspace, StringSerializer.get(), StringSerializer.get());
        countQuery.setColumnFamily(cf).setKey(cid).setRange(attribute, attribute, 10);
        QueryResult<Integer> res = countQuery.execute();
        return res.get() != 0;
    }

    /**
     * Returns the Boolean result as Object, or null when repeat is zero or less.
     */
    public Object isPresent(String cid, String cf, String attribute, int repeat) throws NoSuchMethodException, Throwable {
        return tryRepeatedly(CassandraAccessor.class.getMethod("isPresent", new Class[]{String.class, String.class, String.class}), repeat, new Class[]{HUnavailableException.class, HectorTransportException.class}, new Object[]{cid, cf, attribute});
    }

    /**
     * Values go through Java serialization with ObjectSerializer, so data must be serializable. A
     * byte array passed here is stored serialized, not raw.
     */
    public void put(String cid, Object data, String cf, String attribute) {
        if (data == null) {
            data = new EmptyValue();
        }
        Mutator<String> mutator = HFactory.createMutator(m_keyspace, StringSerializer.get());
        // The insert is sent at once; there is no batching across calls.
        mutator.insert(cid, cf, HFactory.createColumn(attribute, data, StringSerializer.get(), ObjectSerializer.get()));
    }

    public void put(String cid, Object data, String cf, String attribute, int repeat) throws NoSuchMethodException, Throwable {
        tryRepeatedly(CassandraAccessor.class.getMethod("put", new Class[]{String.class, Object.class, String.class, String.class}), repeat, new Class[]{HUnavailableException.class, HectorTransportException.class}, new Object[]{cid, data, cf, attribute});
    }

    /**
     * Bytes are stored unchanged, so a column written here should be read back with getraw.
     */
    public void putraw(String cid, byte[] data, String cf, String attribute) {
        if (data == null)
            data = emptyValue;
        Mutator<String> mutator = HFactory.createMutator(m_keyspace, StringSerializer.get());
        mutator.insert(cid, cf, HFactory.createColumn(attribute, data, StringSerializer.get(), BytesArraySerializer.get()));
    }

    public void putraw(String cid, byte[] data, String cf, String attribute, int repeat) throws NoSuchMethodException, Throwable {
        tryRepeatedly(CassandraAccessor.class.getMethod("putraw", new Class[]{String.class, byte[].class, String.class, String.class}), repeat, new Class[]{HUnavailableException.class, HectorTransportException.class}, new Object[]{cid, data, cf, attribute});
    }

    /**
     * Writes the exception class and one dot per second to stderr. An interrupt ends only the
     * current one-second sleep; the loop goes on, and the interrupt status is not restored.
     */
    protected void makePause(Throwable e, int delay) {
        System.err.printf("%s: Waiting %ds", e.getClass().getCanonicalName(), delay);
        for (int s=0; s<delay; s++) {
            System.err.print(".");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
            }
        }
        System.err.println();
    }

    /**
     * Invokes m on this object up to repeat times and returns its result, which is null for void
     * methods. For example, with repeat 3 and two HUnavailableException failures, it pauses twice
     * for REPEATDELAY seconds, and the third failure is rethrown whatever its type.
     */
    protected Object tryRepeatedly(Method m, int repeat, Class[] catchThis, Object ... args) throws Throwable {
        try {

            for (int i=0; i<repeat; i++) {

                try {
                    return m.invoke(this, args);
                } catch (InvocationTargetException e) {
                    // On the final attempt the unwrapped cause is rethrown without checking
                    // catchThis.
                    if (i+1 == repeat)
                        throw e.getCause();

                    boolean match = false;
                    for (Class eClass: catchThis) {
                        // The exception class must match exactly, so subclasses of the listed
                        // exceptions are not retried but rethrown at once.
                        if (e.getCause().getClass() == eClass) {
                            match = true;
                            break;
                        }
                    }
                    if (match)
                        makePause(e.getCause(), REPEATDELAY); // wait with the repeat, lets the problem to settle
                    else
                        throw e.getCause();
                }
            }
        } catch (IllegalAccessException x) {
            // A reflective access failure is only printed, and the method falls through to return
            // null.
            x.printStackTrace();
        }
        // Reached when repeat is zero or less or after an IllegalAccessException.
        return null;
    }

    /**
     * NotFoundException is not in the retry list, so a missing column is rethrown on the first
     * attempt.
     */
    public Object get(String cid, String cf, String attribute, int repeat) throws NotFoundException, NoSuchMethodException, Throwable {
        return tryRepeatedly(CassandraAccessor.class.getMethod("get", new Class[]{String.class, String.class, String.class}), repeat, new Class[]{HUnavailableException.class, HectorTransportException.class}, new Object[]{cid, cf, attribute});
    }

    /**
     * A missing column throws NotFoundException, and a stored EmptyValue comes back as null. A
     * null return therefore means a null was written with put.
     */
    public Object get(String cid, String cf, String attribute) throws NotFoundException {
        ColumnQuery<String, String, Object> columnQuery = HFactory.createColumnQuery(m_keyspace, StringSerializer.get(), StringSerializer.get(), ObjectSerializer.get());
        columnQuery.setColumnFamily(cf).setKey(cid).setName(attribute);

        QueryResult<HColumn<String, Object>> res = columnQuery.execute();
        HColumn<String, Object> col = res.get();

        if (col == null)
            throw new NotFoundException();

        Object val = col.getValue();
        if (val instanceof EmptyValue)
            return null;
        else
            return val;
    }

    /**
     * No EmptyValue mapping happens here; a column written by putraw with null data returns a
     * zero-length array.
     */
    public byte[] getraw(String cid, String cf, String attribute) throws NotFoundException {
        ColumnQuery<String, String, byte[]> columnQuery = HFactory.createColumnQuery(m_keyspace, StringSerializer.get(), StringSerializer.get(), BytesArraySerializer.get());
        columnQuery.setColumnFamily(cf).setKey(cid).setName(attribute);
        HColumn<String, byte[]> col = columnQuery.execute().get();

        if (col == null)
            throw new NotFoundException();

        return col.getValue();
    }

    public Object getraw(String cid, String cf, String attribute, int repeat) throws NotFoundException, NoSuchMethodException, Throwable {
        return tryRepeatedly(CassandraAccessor.class.getMethod("getraw", new Class[]{String.class, String.class, String.class}), repeat, new Class[]{HUnavailableException.class, HectorTransportException.class}, new Object[]{cid, cf, attribute});
    }

    /**
     * Deletes only the named column of the row, at once.
     */
    public void remove(String cid, String cf, String attribute) {
        Mutator<String> mutator = HFactory.createMutator(m_keyspace, StringSerializer.get());
        mutator.delete(cid, cf, attribute, StringSerializer.get());
    }

    public void remove(String cid, String cf, String attribute, int repeat) throws NoSuchMethodException, Throwable {
        tryRepeatedly(CassandraAccessor.class.getMethod("remove", new Class[]{String.class, String.class, String.class}), repeat, new Class[]{HUnavailableException.class, HectorTransportException.class}, new Object[]{cid, cf, attribute});
    }

    public void removeAll(String cid, String cf) {
        Mutator<String> mutator = HFactory.createMutator(m_keyspace, StringSerializer.get());
        // A null column name makes the mutator delete the whole row in that column family.
        mutator.delete(cid, cf, null, StringSerializer.get());
    }

    /**
     * Prints the runtime class name to stdout and returns the argument unchanged. A null argument
     * throws NullPointerException.
     */
    public Object whattype(Object object) {
        System.out.println(object.getClass().getCanonicalName());
        return object;
    }


    /**
     * inserts to cassandra image database the images with id from 1 to 100,
     * see {@link #addBatch(int, int)}
     */
    public void addBatch() throws SQLException {
        addBatch(1, 100);
    }

    /**
     * inserts to cassandra image database the images with id >= minid and
     * id <= maxid, example: cid5e0021e2d35c03611dab71538aa4046 , image
     * 0xFFD8FFE0 the data will be select from mysql ``flickr``.``image`` table
     * the insertions will be done only if the image is not already in database
     *
     * progress of adding will be reported by stdout in ~1% intervals
     */
    public void addBatch(int minid, int maxid) throws SQLException {
        // The JDBC URL can be overridden with the imagedb.jdbc system property. The connection
        // goes in the static field so that reportImage can use it.
        dbConnect = DriverManager.getConnection(System.getProperty("imagedb.jdbc", "jdbc:mysql://db.example:3306/flickr"), "FlickrDownloader", "<password>");
        try {
            // The third column is a file name computed by a function in the database, later
            // appended to the image directory.
            final PreparedStatement stm = dbConnect.prepareStatement("SELECT id, cid, cid2file(cid) fname FROM image WHERE id >= ? and id <= ?");
            stm.setInt(1, minid);
            stm.setInt(2, maxid);
            final ResultSet result = stm.executeQuery();
            int counter = 0;
            while (result.next()) {
                System.err.print('.');
                ++counter;
                int id = result.getInt(1);
                String cid = result.getString(2);
                String fname = result.getString(3);
                // Prints a progress line every maxid/100+1 rows. With maxid 5000 that is every 51
                // rows, and the first line shows 51*100/5000, which is 1%.
                if (counter % (maxid / 100 + 1) == 0) {
                    System.out.printf("\n--| counter %d, cid %s (%d%%) images inserted.\n", counter, cid, (int)(counter * 100. / maxid));
                }

                // Rows already stored are skipped, so a rerun over the same range only adds what
                // is missing.
                if (isPresent(cid, "image", "image")) {
                    System.err.println("Key " + cid + " is already there.");
                    continue;
                }

                try {
                    // The file name is appended to the directory string as is, so the
                    // imagedb.images value needs a trailing separator.
                    byte[] data = getFile(System.getProperty("imagedb.images", "/fry/image/") + fname);
                    // Goes through put and ObjectSerializer, so the bytes are stored as a
                    // serialized array and are read back with get, not getraw.
                    put(cid, data, "image", "image");
                } catch (IOException e) {
                    // Only an IOException is caught per row, so the batch continues. SQL or
                    // Cassandra exceptions end the run, and the finally block then closes the
                    // connection.
                    reportImage(id); //notify db server
                    e.printStackTrace();
                }
            }
            System.err.println("everything added");
        } finally {
            // Closing the connection also closes its statements and result sets.
            dbConnect.close();
        }
    }

    // Reads the whole file into memory
    protected byte[] getFile(String fname) throws IOException {
        File file = new File(fname);
        FileInputStream fr = new FileInputStream(file);
        // The buffer is sized from the file length at the moment of opening.
        byte[] data = new byte[(int)file.length()];
        fr.read(data);
        fr.close();
        return data;
    }

    /**
     * Stores the image id with the database's NOW() as the attempt time. SQL errors are printed,
     * not thrown, so one failed report does not stop the batch.
     */
    private static void reportImage(int id) {
        try {
            final PreparedStatement stm = dbConnect.prepareStatement("INSERT INTO cassandra_insert_error (`image_id`, `attempt`) VALUES (?, NOW())");
            stm.setInt(1, id);
            stm.executeUpdate();
            stm.close();
        } catch (SQLException e) {
            System.err.println("Unable to report insertion fault for image_id: " + id);
            e.printStackTrace();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    // Release used resources
    public void close() {
        m_cluster.getConnectionManager().shutdown();
    }

    public static void main(String[] args) {
        //This is for testing log4j handling
        log.info("info level message");

        try {
            // Writes a null value, stored as an EmptyValue, to column "ahoj" of row "tester", then
            // releases the connection manager.
            CassandraAccessor ca = new CassandraAccessor();
            /**
             * Functionality tests should be here instead the main method
             */
            ca.put("tester", null, "image", "ahoj");
            ca.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.err.print("DONE.");
    }
}
