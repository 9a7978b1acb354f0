/*
 * Opens a GeneralDB for each named pool configuration and checks that it runs queries, or that
 * opening it fails with an expected message; passwordCommand runs EncryptedConnectionPool's
 * command line with System.out captured.
 */
package com.zaldavan.sql;

import static com.zaldavan.sql.GeneralDBTest.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zaldavan.sql.pool.EncryptedConnectionPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;

import org.junit.Test;

/**
 * Each pool class that pool.class names opens connections for a GeneralDB on MariaDB.
 */
public class ConnectionPoolsTest {

    /**
     * getGDB opens the database for the name; three SELECTs check that each value comes back in
     * row 0, column 0, read through Number since the driver picks the numeric type.
     */
    static void assertQueries(String name) throws Exception {
        GeneralDB gdb = GeneralDB.getGDB(name);
        for (int i = 0; i < 3; i++)
            assertEquals(i, ((Number) gdb.accessDatabase("SELECT " + i).getField(0, 0)).intValue());
    }

    /**
     * name is final so the anonymous Call can use it.
     */
    static void assertOpenFails(final String name, String messagePart) {
        assertFails(messagePart, new GeneralDBTest.Call() {
            public void run() throws Exception {
                GeneralDB.getGDB(name);
            }
        });
    }

    @Test
    public void c3p0Pool() throws Exception {
        assertQueries("c3p0");
    }

    @Test
    public void encryptedPool() throws Exception {
        GeneralDB root = GeneralDB.getGDB("test");
        // Creates the gdb_secret account and grants it SELECT on the test schema before the
        // encrypted configurations are opened.
        root.accessDatabase("CREATE USER IF NOT EXISTS 'gdb_secret'@'%' IDENTIFIED BY 'secret1'");
        // GRANT is no statement type that accessDatabase runs
        Connection connection = root.getDBConnection();
        connection.createStatement().execute("GRANT SELECT ON test.* TO 'gdb_secret'@'%'");
        // The connection goes back to root's pool once the grant has run.
        root.releaseDBConnection(connection);
        assertQueries("encrypted");
        assertOpenFails("encryptedwrong", "Access denied");
    }

    @Test
    public void dataSourcePool() throws Exception {
        assertQueries("datasource");
        // unbound names a DataSource that the JNDI lookup can't find, so opening fails.
        assertOpenFails("unbound", "can't get DataSource: javax.naming.NameNotFoundException");
    }

    @Test
    public void oracleConnectionCache() throws Exception {
        assertQueries("oraclecache");
    }

    @Test
    public void poolSettingsErrors() {
        assertOpenFails("nourl", "Configure item [db.url] is not provided");
        assertOpenFails("notapool", "does not implement com.zaldavan.sql.ConnectionPool");
        assertOpenFails("noconstructor", "needs a public constructor taking java.util.Properties");
    }

    /**
     * Runs the command line while System.out goes to a buffer, and restores System.out in finally
     * even if main throws.
     */
    static String runPasswordCommand(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            EncryptedConnectionPool.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void passwordCommand() {
        String printed = runPasswordCommand("secret1");
        // The output must hold the fixed encoded string and the argument echoed inside brackets.
        assertTrue(printed, printed.indexOf("2CC8EDC5548FE847") >= 0 && printed.indexOf("[secret1]") >= 0);
        assertTrue(runPasswordCommand().indexOf("java com.zaldavan.sql.pool.EncryptedConnectionPool password") >= 0);
        // A nine-character argument gives output with no bracketed echo.
        assertEquals(-1, runPasswordCommand("123456789").indexOf("["));
    }
}
