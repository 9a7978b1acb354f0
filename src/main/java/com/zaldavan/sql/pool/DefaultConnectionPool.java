/*
 * Keeps its own pool of JDBC connections made through DriverManager from the db.* properties. Each
 * pooled connection is held in a ConnectionWrapper that records access times, and wrappers move
 * between availableConnections and busyConnections. getConnection takes the oldest available
 * wrapper, opens a new connection while the total is under the maximum, or waits on the pool's
 * monitor until free or the background run method calls notify. Before each attempt, busy wrappers
 * untouched for longer than the connection timeout are dropped from the busy list, which frees
 * room under the maximum. Methods that change the two lists are synchronized on the pool instance.
 */
package com.zaldavan.sql.pool;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.ConnectionPool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>This class is an implementation of connection pool function, just create
 * connection instance information from properties.
 * 
 */
public class DefaultConnectionPool implements Runnable, ConnectionPool {
    /**
     * Property names for the pool sizes.
     */
    public static final String PROPERTY_POOL_MAX_SIZE  = "db.maxnumber";
    /**
     * Read by the constructor as integers; an initial size above the maximum is lowered to the
     * maximum in init.
     */
    public static final String PROPERTY_POOL_INIT_SIZE = "db.initnumber";
    /**
     * Default test table name
     */
    public static final String DEFAULT_TEST_TABLE_NAME = "OBJECT_ID_FACTORY";
    public static final String PROPERTY_TESTTABLE_NAME = "testtable.name";

    /**
     * Default initial and maximum number of connections.
     */
    public static final int DEFAULT_INIT_SIZE = 1;
    public static final int DEFAULT_MAX_SIZE  = 5;
    
    /**
     * The timeout is given in seconds and multiplied by SECOND into milliseconds; the default 60
     * becomes 60000 ms.
     */
    private static final String PROPERTY_CONNECTION_TIME_OUT = "connection.timeout";
    public static long LIFE_TIME = 15 * 60 * 1000;
    public static long CONNECTION_TIME_OUT = 60;
    private static int SECOND = 1000;

    private String poolName;

    private int totalNewConnections = 0;
    
    private String driver;
    private String url;
    private String username;
    private String password;
    private int maxConnections;
    /**
     * How long a busy connection may go without being handed out again before killDeadConnections
     * removes it from busyConnections.
     */
    private long connectionTimeOutMillis = SECOND*CONNECTION_TIME_OUT;

    /**
     * When true, getConnection blocks at the limit instead of throwing; the constructor always
     * passes true.
     */
    private boolean waitIfBusy;
    private Vector availableConnections;
    private Vector busyConnections;
    /**
     * True while a background thread started by makeBackgroundConnection is opening a connection;
     * getConnection does not open another one in the foreground during that time.
     */
    private boolean connectionPending = false;
    private String testTableName = null;
    private String testSql        = null;
    private String mode           = null;
    private Logger log            = null;

    /**
     * db.driver, db.url and db.username must be non-blank; the password may be null.
     */
    public DefaultConnectionPool(Properties p) throws SQLException {
                                    
        // The driver, URL and user name are checked here, so a blank value fails before any
        // connection is attempted.
        driver = p.getProperty("db.driver");
        assertNotEmpty("db.driver",driver);
        
        url = p.getProperty("db.url");
        assertNotEmpty("db.url",url);
        
        username = p.getProperty("db.username");
        assertNotEmpty("db.username",username);
        
        password            = p.getProperty("db.password");
        poolName            = p.getProperty("pool.name");
        // An explicitly blank test table name is turned into null by init, which turns off the
        // test query.
        testTableName       = p.getProperty("testtable.name",DEFAULT_TEST_TABLE_NAME);
        mode                = p.getProperty("gdb.mode");
     
        // A value of "30" gives 30000 ms, while a missing or non-numeric value gives 60 seconds,
        // that is 60000 ms.
        connectionTimeOutMillis = SECOND * getProperty(p,PROPERTY_CONNECTION_TIME_OUT,CONNECTION_TIME_OUT);      
        int initSize        = getProperty(p,PROPERTY_POOL_INIT_SIZE,DEFAULT_INIT_SIZE); 
        int maxSize         = getProperty(p,PROPERTY_POOL_MAX_SIZE, DEFAULT_MAX_SIZE);              

        init(driver,url, username, password,initSize, maxSize, true);

    }
    
    /**
     * Parses the property with the default as fallback; a missing key parses the default's own
     * text, and any parse error returns the default.
     */
    private long getProperty(Properties p,String propertyName, long defaultValue) {
        try {
            return Long.parseLong(p.getProperty(propertyName,defaultValue + ""));
        } catch (Exception e) { 
            return defaultValue; 
        }
    }
    
    /**
     * Same scheme as the long version; "abc" for db.maxnumber yields 5.
     */
    private int getProperty(Properties p,String propertyName, int defaultValue) {
        try {
            return Integer.parseInt(p.getProperty(propertyName,defaultValue + ""));
        } catch (Exception e) { 
            return defaultValue; 
        }
    }
    
    /**
     * Whitespace-only values count as empty.
     */
    private void assertNotEmpty(String propertyName,String value) throws SQLException {
        if(value == null || value.trim().equals("")) {
            throw new SQLException("Configure item [" + propertyName + "] is not provided for GDB.");
        }
    }
    
    protected void init(
                   String driver,
                   String url,
                   String username,
                   String password,
                   int initialConnections,
                   int maxConnections,
                   boolean waitIfBusy) throws SQLException {
        try {
            // The log name falls back to the user name when pool.name is absent; a logging failure
            // is printed and does not stop start-up.
            String logName = (poolName==null)?username:poolName;
            log = Logger.getLogger(logName + ".gdb");
            log.info("Connection Pool ["
                + logName + "] Start up, Initial [" + initialConnections + "] " 
                + "max [" + maxConnections + "].");
        } catch (Throwable t) {t.printStackTrace();}

        if(testTableName != null) {
            testTableName = testTableName.trim();
            if(testTableName.length() == 0) {
                testTableName = null;
            }
        }
        
        if(testTableName != null) {
            // The WHERE clause is always false, so the query checks that the table is reachable
            // without returning any row.
            testSql = "SELECT 0 FROM " + testTableName + " WHERE 1 <> 1";
        }

        this.driver         = driver;
        this.url            = url;
        this.username       = username;
        this.password       = password;
        this.maxConnections = maxConnections;
        this.waitIfBusy     = waitIfBusy;
        // For example, an initial size of 10 with a maximum of 5 opens only 5 connections.
        if (initialConnections > maxConnections) {
            initialConnections = maxConnections;
        }
        availableConnections = new Vector(initialConnections);
        busyConnections = new Vector();

        // In the http and httpzip modes no connections are opened at start-up; getConnection still
        // opens them on demand.
        if(! "http".equalsIgnoreCase(mode) && ! "httpzip".equalsIgnoreCase(mode)) {
            createConnections(initialConnections);
        }
        
    }

    /**
     * A failure part way through leaves the connections already made in the available list and
     * propagates the SQLException.
     */
    private void createConnections(int initialConnections) throws SQLException {
        for (int i=0; i<initialConnections; i++) {
            availableConnections.addElement(new ConnectionWrapper(makeNewConnection()));
        }
    }

    public int getMaxConnectionNumber() {
        return maxConnections;
    }

    /**
     * Values not larger than the current number of available connections are ignored; any other
     * value replaces the maximum, including one below the current total.
     */
    public synchronized void setMaxConnectionNumber(int maxlen) {
        if (maxlen <= availableConnections.size()) return;
        maxConnections = maxlen;
    }

    /**
     * The returned object is the raw JDBC connection; its wrapper stays in busyConnections until
     * free is called with it or until it times out.
     */
    public synchronized Connection getConnection() throws SQLException {

        while (true) {
            // Dropping timed-out busy wrappers lowers totalConnections, which can let the branch
            // below open a new connection.
            killDeadConnections();
            if (!availableConnections.isEmpty()) {
                ConnectionWrapper existingConnection =
                    (ConnectionWrapper)availableConnections.elementAt(0);
                // Taking from index 0 while free appends at the end makes the available list
                // behave as a queue.
                availableConnections.removeElementAt(0);
            
                existingConnection.accessCount++;
                // A connection closed since it was returned is discarded and the loop tries the
                // next one.
                if (existingConnection.isClosed()) {
                    existingConnection.close();
                    continue; // Try again.
                }

                existingConnection.lastAccessTime = System.currentTimeMillis();

                busyConnections.addElement(existingConnection);
                return(existingConnection.conn);

            } else if (totalConnections() < maxConnections && !connectionPending) {
                // The new connection is put in the available list by free, so the next pass of the
                // loop hands it out; this happens while the caller still holds the pool's monitor.
                makeForegroundConnection();
                continue;
            } else if (!waitIfBusy) {
                throw new SQLException("Connection limit reached");
            }
            try {
                // Releases the monitor until free or run calls notify; each wake-up repeats the
                // whole check.
                wait();
            } catch(Throwable ie) {
                log.error("Exception when wait...");
                log.error(ie);
                // Other throwables are logged and the loop simply waits again.
                if (ie instanceof InterruptedException) {
                    // the waiting thread is cancelled, and keeps its interrupt status
                    Thread.currentThread().interrupt();
                    throw new SQLException("Interrupted while waiting for a connection");
                }
            }
        }
    }

    /**
     * Removed wrappers are not closed; they are only no longer counted. Any exception during the
     * scan is ignored.
     */
    private void killDeadConnections() {

        try {
            int i = 0;
            while (i < busyConnections.size()) {
                ConnectionWrapper c = (ConnectionWrapper)busyConnections.get(i);
            
                if (isDead(c)) {

                    busyConnections.removeElementAt(i);
                } else {
                    i++;
                }

            }
        } catch(Exception e) {

        }
    }

    private boolean isDead(ConnectionWrapper c) {
        long currentTime = System.currentTimeMillis();
        // Measured from the last hand-out: with the 60000 ms default, a connection taken 60
        // seconds ago or more counts as dead.
        boolean isTimeout = currentTime - c.lastAccessTime >= connectionTimeOutMillis;

        return isTimeout;
    }
    
    private void makeBackgroundConnection() {
        // Cleared again, with a notify, in the finally block of run.
        connectionPending = true;
        try {
            Thread connectThread = new Thread(this);
            connectThread.start();
        } catch(OutOfMemoryError oome) {
            // Give up on new connection
            log.error("makeBackgroundConnection Error: ");
            log.error(oome);
        }
    }

    private void makeForegroundConnection() throws SQLException {

        // free gets a connection not found in busyConnections, so it wraps it anew and appends it
        // to the available list.
        Connection conn = makeNewConnection();
        if(conn == null) {
            throw new SQLException("Can't Create new Connection. Connection is NULL.");
        }
        free(conn);
    }

    /**
     * Open a new connection in background.
     */
    public void run() {
        // Runs on the thread started by makeBackgroundConnection; whether or not the connection
        // was made, waiting callers are woken so they re-check the pool.
        try {
            Connection connection = makeNewConnection();
            free(connection);
        } catch(Exception e) {
            log.error("when create new connection background -->");
            log.error(e);
        } finally {
            try {
                // The monitor is needed both to call notify and to make the cleared flag visible
                // to threads in getConnection.
                synchronized(this) {
                    connectionPending = false;
                    notify();
                }
            } catch(Throwable t) {
                log.error("when do finally -->");
                log.error(t);
            }
        }
    }

    /**
     * Loading the driver class registers it with DriverManager once. Any failure other than
     * SQLException is wrapped as SQLException.
     */
    private Connection makeNewConnection() throws SQLException {
        // SQLExceptions are logged and rethrown unchanged; a missing driver class becomes
        // SQLException without logging.
        try {
            // Load the database driver, which registers itself
            Class.forName(driver);
            // Establish network connection to database
            Connection connection =
            DriverManager.getConnection(url, username, password);
            
            return(connection);
        } catch(ClassNotFoundException cnfe) {
            throw new SQLException("Can't find class for driver: " +
                                 driver);
        } catch(SQLException sqle) {
            log.error("New Connection sql error : ");
            log.error(sqle);
            throw sqle;
        } catch(Throwable e) {
            log.error("New Connection : ");
            log.error(e);
            throw new SQLException("some error newConnection = " + e.toString());
        }
    }
    
    /**
     * Reads both lists without taking the pool's monitor.
     */
    public String getStatus() {
        StringBuffer sb = new StringBuffer();
        sb.append("Available:" + availableConnections.size()).append("\n");
        for(int i=0;i<availableConnections.size();i++) {
            ConnectionWrapper cw = (ConnectionWrapper)availableConnections.elementAt(i);
            sb.append("\tIdx:").append(i).append(cw.conn).append("\n");
        }
        sb.append("Busy:" + busyConnections.size()).append("\n");
        for(int i=0;i<busyConnections.size();i++) {
            ConnectionWrapper cw = (ConnectionWrapper)busyConnections.elementAt(i);
            sb.append("\tIdx:").append(i).append(cw.conn).append("\n");
        }
        return sb.toString();
    }
      
    /**
     * The lookup uses ConnectionWrapper.equals, which compares the wrapped connection by identity.
     */
    public synchronized void free(Connection connection) {
        ConnectionWrapper cw = new ConnectionWrapper(connection);
        int index = busyConnections.indexOf(cw);
        // Reusing the busy wrapper keeps its creation time, access count and closed flag; a
        // connection not found there gets a fresh wrapper.
        if (index >= 0) {
            cw = (ConnectionWrapper)busyConnections.elementAt(index);
            busyConnections.removeElementAt(index);
        } 

        // Freeing the same connection twice is logged with a stack trace and does not add a second
        // entry.
        if (availableConnections.contains(cw)) {
            Logger.getLogger().error("Error: Duplicated Connection Found! Location: ");
            Logger.getLogger().error(new RuntimeException("Stack Trace"));
        } else {
            availableConnections.addElement(cw);
        }
        // Wakes one thread waiting in getConnection.
        notify(); 
    }
    
    /**
     * Not synchronized; getConnection calls it while already holding the monitor.
     */
    public int totalConnections() {
        return(availableConnections.size() + busyConnections.size());
    }
    
    /**
     * Fresh empty vectors replace the old ones, so the pool can be used again and would open new
     * connections on demand.
     */
    public synchronized void close() {
        closeConnections(availableConnections);
        availableConnections = new Vector();
        closeConnections(busyConnections);
        busyConnections = new Vector();
    }

    /**
     * ConnectionWrapper.close prints its own errors, so one failing connection does not stop the
     * loop.
     */
    private void closeConnections(Vector connections) {
        for (int i=0; i<connections.size(); i++) {
            ConnectionWrapper c = (ConnectionWrapper)connections.elementAt(i);
            c.close();
        }
    }

    /**
     * Shows the timeout in milliseconds and leaves out the password.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("DefaultConnectionPool(").append(url).append(",")
            .append(username).append(")")
            .append(", available=").append(availableConnections.size())
            .append(", busy=").append(busyConnections.size())
            .append(", max=").append(maxConnections)
            .append(", timeout=").append(connectionTimeOutMillis);
        return sb.toString();
    }

    public int getAvailableCount() {
        return availableConnections.size();
    }
    
    public int getBusyCount() {
        return busyConnections.size();
    }
    
    /**
     * Called at most once by the garbage collector for an unreachable pool; errors from close are
     * logged and not rethrown.
     */
    protected void finalize() throws Throwable {
        log.info("begin close connection....");
        try {
            close();
        } catch(Throwable t) {
            log.error("close error");
            log.error(t);
        }
        log.info("done.");
    }
    
    /**
     * Inner class, so it can read the pool's testTableName, testSql and log.
     */
    private class ConnectionWrapper {
        long createTime         = System.currentTimeMillis();
        long lastAccessTime     = createTime;
        int accessCount         = 0;
        Connection conn         = null;
        boolean closed          = false;
        
        public ConnectionWrapper(Connection conn) {
            this.conn = conn;
        }

        /**
         * Identity of the wrapped connection, not of the wrapper, decides equality, so a temporary
         * wrapper can find the stored one in a Vector.
         */
        public boolean equals(Object obj) {
            return (obj instanceof ConnectionWrapper) 
                  && (((ConnectionWrapper)obj).conn == conn);
        }
        
        /**
         * The result is stored in closed, which makes a later close call skip conn.close.
         */
        public boolean isClosed() {
            try {
                closed = conn.isClosed();
                return closed;
            } catch(Throwable t) {
                // A connection whose state cannot be read is reported as closed, so getConnection
                // discards it.
                return true;    //treat as closed on error
            }
        }
        
        /**
         * Only the closed flag set by isClosed is consulted; errors are printed and swallowed.
         */
        public void close() {
            try {
                if(! closed) {
                    conn.close();
                }
            } catch(Throwable e) {
                e.printStackTrace();
            }
        }
        
        public boolean isClosedByTesting() {
            // Reports "not closed" when no test table is configured.
            if(testTableName == null || testSql == null) return false;
            Statement st = null;
            ResultSet rset = null;        
            // Stays true unless the test query completes, so any failure leads to the connection
            // being closed in finally.
            boolean closedFlag = true;
            try {
                st = conn.createStatement();
                int timeOut = st.getQueryTimeout();
                // One second caps the test query; the previous timeout is put back afterwards.
                st.setQueryTimeout(1);
                rset = st.executeQuery(testSql);
                st.setQueryTimeout(timeOut);
                closedFlag = false;
            } catch(Throwable t) {
                log.error("Error occurs during test [" + testTableName + "].");
                log.error(t);
                return closedFlag;
            } finally {
                try{if(rset != null){rset.close();rset=null;}}catch(Throwable t){}
                try{if(st != null){st.close();st=null;}}catch(Throwable t){}
                try{
                    // A connection that failed the test is closed here, after its statement and
                    // result set.
                    if(closedFlag) {
                        conn.close();
                    }
                } catch(Throwable t) {}
            }
            return closedFlag;
        }
        
    }
}
