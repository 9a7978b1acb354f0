/*
 * Integration tests for GeneralDB against the test database, each building its own tables or
 * routines and then checking results through SqlResult. committedRows counts over a separate JDBC
 * connection, so transaction tests see only what is committed. Several tests load jobs.xml for
 * named SQL, and the reset test rewrites reset.properties under conf.directory before resetting
 * the GeneralDB that reads it.
 */
package com.zaldavan.sql;

import static com.zaldavan.sql.GeneralDBTest.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

/**
 * Paging, sessions, select-for-update, procedures, results, SQL logging and reset.
 */
public class GeneralDBJobsTest {
    /**
     * GeneralDB writes its SQL to this JUL logger; sqlIsLoggedAtLevelSql lowers its level and adds
     * a handler to it.
     */
    static java.util.logging.Logger sqlLog = java.util.logging.Logger.getLogger("sqllog.gdb");

    /**
     * Takes alternating names and values, e.g. params("key", "1", "qty", "many") maps key to "1"
     * and qty to "many"; an odd count throws ArrayIndexOutOfBoundsException and a null name or
     * value throws NullPointerException, since Hashtable allows neither.
     */
    public static Hashtable params(Object... nameValues) {
        Hashtable params = new Hashtable();
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i], nameValues[i + 1]);
        return params;
    }

    /**
     * Drops and recreates GDB_PAGE so every caller starts from exactly the ids 1 to 5.
     */
    static void createPages(GeneralDB gdb) throws Exception {
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_PAGE");
        gdb.accessDatabase("CREATE TABLE GDB_PAGE (ID INT PRIMARY KEY)");
        gdb.accessDatabase("INSERT INTO GDB_PAGE VALUES (1), (2), (3), (4), (5)");
    }

    /**
     * total is the count of all matching rows, while ids lists the rows the page itself holds,
     * read from column ID in order.
     */
    static void assertPage(SqlResult page, int total, int... ids) {
        assertEquals(total, page.getEffectedRowCount());
        assertEquals(ids.length, page.getRowCount());
        for (int i = 0; i < ids.length; i++)
            assertEquals(ids[i], ((Number) page.getField(i, "ID")).intValue());
    }

    @Test
    public void paging() throws Exception {
        GeneralDB gdb = GeneralDB.getGDB("test");
        createPages(gdb);
        // Start row 1 is zero-based, so two rows from it are ids 2 and 3 out of 5.
        assertPage(gdb.accessDatabase("SELECT ID FROM GDB_PAGE ORDER BY ID", 1, 2), 5, 2, 3);
        // A start past the five rows gives an empty page but still reports the total of 5.
        assertPage(gdb.accessDatabase("SELECT ID FROM GDB_PAGE ORDER BY ID", 7, 2), 5);

        gdb.loadParamSql("jobs.xml");
        // The named query pages the same way: start 3, count 2 gives ids 4 and 5.
        assertPage(gdb.accessDatabase("Jobs_page", new Hashtable(), 3, 2), 5, 4, 5);

        // The dialect configuration must give the same pages: start 2 gives ids 3 and 4, start 9
        // none.
        GeneralDB limited = GeneralDB.getGDB("dialect");
        assertPage(limited.accessDatabase("SELECT ID FROM GDB_PAGE ORDER BY ID", 2, 2), 5, 3, 4);
        assertPage(limited.accessDatabase("SELECT ID FROM GDB_PAGE ORDER BY ID", 9, 2), 5);
    }

    /** Counts from a connection outside the pool, so nothing the pool does commits for it. */
    static int committedRows(String table) throws Exception {
        // The URL comes from the test settings, so this counts in the same database the pool uses.
        Properties settings = ConfigurationManager.getConfiguration("test");
        Connection other = DriverManager.getConnection(settings.getProperty("db.url"), "root", "");
        ResultSet rows = other.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        rows.next();
        int count = rows.getInt(1);
        other.close();
        return count;
    }

    @Test
    public void sessionTransactions() throws Exception {
        GeneralDB gdb = GeneralDB.getGDB("test");
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_TX");
        gdb.accessDatabase("CREATE TABLE GDB_TX (ID INT)");
        final Session session = gdb.createSession();
        session.startTransaction();
        session.accessDatabase("INSERT INTO GDB_TX VALUES (1)");
        session.rollbackTransaction();
        // Rolling back the insert of 1 leaves the table empty as seen from outside the session.
        assertEquals(0, committedRows("GDB_TX"));

        session.startTransaction();
        session.accessDatabase("INSERT INTO GDB_TX VALUES (2)");
        session.commitTransaction();
        // After the commit the other connection sees row 2.
        assertEquals(1, committedRows("GDB_TX"));

        session.accessDatabase("INSERT INTO GDB_TX VALUES (3)");
        session.accessDatabase("INSERT INTO GDB_TX VALUES (4)");
        // Without startTransaction each statement is committed at once, so rows 3 and 4 join 2 for
        // a count of 3.
        assertEquals(3, committedRows("GDB_TX"));

        // The notransaction configuration is expected to refuse startTransaction with that
        // message.
        final Session untransacted = GeneralDB.getGDB("notransaction").createSession();
        assertFails("Can't start Transaction", new GeneralDBTest.Call() {
            public void run() throws Exception {
                untransacted.startTransaction();
            }
        });

        session.close();
        // A closed session rejects further statements.
        assertFails("closed", new GeneralDBTest.Call() {
            public void run() throws Exception {
                session.accessDatabase("SELECT 1");
            }
        });
    }

    @Test
    public void sessionsReleaseTheirConnections() throws Exception {
        GeneralDB gdb = GeneralDB.getGDB("session"); // one connection at start, two at most
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_SESSION");
        gdb.accessDatabase("CREATE TABLE GDB_SESSION (ID INT)");
        Session first = gdb.createSession();
        first.startTransaction();
        first.commitTransaction();
        first.accessDatabase("SELECT 1");
        String pool = ConnectionPoolFactory.getConnectionPool("session").toString();
        // Outside a transaction the session must hand its connection back after each statement,
        // which busy=0 in the pool's text confirms.
        assertTrue(pool, pool.indexOf("busy=0") > 0);

        Session second = gdb.createSession();
        second.startTransaction(); // the one idle connection, which first has released
        // first now runs outside any transaction on the pool's second connection and commits at
        // once, so rolling back second still leaves a count of 1.
        first.accessDatabase("INSERT INTO GDB_SESSION VALUES (1)");
        second.rollbackTransaction();
        assertEquals(1, committedRows("GDB_SESSION"));
    }

    @Test
    public void selectForUpdateWritesTheFirstRow() throws Exception {
        GeneralDB gdb = GeneralDB.getGDB("test");
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_LOCK");
        gdb.accessDatabase("CREATE TABLE GDB_LOCK (id INT PRIMARY KEY, name VARCHAR(20), qty INT, data LONGBLOB)");
        gdb.accessDatabase("INSERT INTO GDB_LOCK VALUES (1, 'old', 1, NULL), (2, 'old', 2, NULL)");

        // Only key is a parameter of the query; the other entries passed with it are written into
        // the row the query locks, as the checks below show.
        final ParamSql lock = new ParamSql("SELECT id, name, qty, data FROM GDB_LOCK WHERE id = {param type='INTEGER'}key{/param} FOR UPDATE");
        // qty "many" can't become an int, so the call fails naming the column.
        assertFails("can't convert it into int [qty]", new GeneralDBTest.Call() {
            public void run() throws Exception {
                GeneralDB.getGDB("test").accessDatabase(lock, params("key", "1", "qty", "many"));
            }
        });
        // the failed update holds no lock on the row
        Connection other = DriverManager.getConnection(ConfigurationManager.getConfiguration("test").getProperty("db.url"), "root", "");
        // NOWAIT makes this fail at once if the failed call had left row 1 locked.
        other.createStatement().executeQuery("SELECT id FROM GDB_LOCK WHERE id = 1 FOR UPDATE NOWAIT").close();
        other.close();

        // This stream reports only the first of its three bytes as available, so all of it must be
        // read to store 3, 4, 5.
        InputStream data = new SequenceInputStream(new ByteArrayInputStream(new byte[] { 3 }), new ByteArrayInputStream(new byte[] { 4, 5 }));
        // key "1" is text converted to INTEGER; one row is found and written.
        assertEquals(1, gdb.accessDatabase(lock, params("key", "1", "name", "new", "qty", "7", "data", data)).getEffectedRowCount());
        gdb.loadParamSql("jobs.xml");
        gdb.accessDatabase("Jobs_lock", params("key", "2", "qty", new Integer(9)));
        // No row has id 3, so nothing is written and the count is 0.
        assertEquals(0, gdb.accessDatabase("Jobs_lock", params("key", "3", "qty", "1")).getEffectedRowCount());

        SqlResult rows = gdb.accessDatabase("SELECT name, qty FROM GDB_LOCK ORDER BY id");
        assertEquals("new", rows.getField(0, "NAME"));
        assertEquals(7, ((Number) rows.getField(0, "QTY")).intValue());
        // The BLOB is read back on its own since the query above selected only name and qty.
        assertArrayEquals(new byte[] { 3, 4, 5 }, (byte[]) gdb.accessDatabase("SELECT data FROM GDB_LOCK WHERE id = 1").getField(0, 0));
        assertEquals("old", rows.getField(1, "NAME"));
        assertEquals(9, ((Number) rows.getField(1, "QTY")).intValue());
    }

    @Test
    public void storedProceduresAndFunctions() throws Exception {
        GeneralDB gdb = GeneralDB.getGDB("test");
        createPages(gdb);
        gdb.accessDatabase("DROP PROCEDURE IF EXISTS GDB_ADD");
        gdb.accessDatabase("CREATE PROCEDURE GDB_ADD(IN a INT, OUT b INT) BEGIN SET b = a + 1; END");
        gdb.accessDatabase("DROP PROCEDURE IF EXISTS GDB_TWICE");
        gdb.accessDatabase("CREATE PROCEDURE GDB_TWICE(INOUT c INT) BEGIN SET c = c * 2; END");
        gdb.accessDatabase("DROP FUNCTION IF EXISTS GDB_SQUARE");
        gdb.accessDatabase("CREATE FUNCTION GDB_SQUARE(x INT) RETURNS INT RETURN x * x");
        gdb.accessDatabase("DROP PROCEDURE IF EXISTS GDB_LIST");
        gdb.accessDatabase("CREATE PROCEDURE GDB_LIST() BEGIN SELECT ID FROM GDB_PAGE ORDER BY ID; END");

        // The out parameter comes back as a one-row result column named B: GDB_ADD sets 41 + 1 =
        // 42.
        SqlResult out = gdb.accessDatabase(new ParamSql(
                "call GDB_ADD({param type='INTEGER'}a{/param}, {param type='INTEGER' kind='out'}b{/param})"), params("a", new Integer(41)));
        assertEquals(42, ((Number) out.getField(0, "B")).intValue());
        // An inout parameter is sent and returned: 21 * 2 = 42.
        SqlResult inout = gdb.accessDatabase(new ParamSql(
                "call GDB_TWICE({param type='INTEGER' kind='inout'}c{/param})"), params("c", new Integer(21)));
        assertEquals(42, ((Number) inout.getField(0, "C")).intValue());
        // A return parameter after the call text receives the function value: 7 * 7 = 49.
        SqlResult function = gdb.accessDatabase(new ParamSql(
                "call GDB_SQUARE({param type='INTEGER'}x{/param}){param type='INTEGER' kind='return'}r{/param}"), params("x", new Integer(7)));
        assertEquals(49, ((Number) function.getField(0, "R")).intValue());
        // A procedure that selects rows returns them as the result, and both counts are 5, the
        // rows of GDB_PAGE.
        SqlResult list = gdb.accessDatabase(new ParamSql("call GDB_LIST()"), new Hashtable());
        assertEquals(5, list.getRowCount());
        assertEquals(5, list.getEffectedRowCount());
        assertEquals(5, ((Number) list.getField(4, "ID")).intValue());

        // type="PROCEDURE" is known before the return parameter that comes first
        gdb.loadParamSql("jobs.xml");
        assertEquals(49, ((Number) gdb.accessDatabase("Jobs_square", params("x", new Integer(7))).getField(0, "R")).intValue());

        // a failed call leaves the session's transaction as it was
        gdb.accessDatabase("DROP PROCEDURE IF EXISTS GDB_FAIL");
        gdb.accessDatabase("CREATE PROCEDURE GDB_FAIL() BEGIN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'call failed'; END");
        final Session session = gdb.createSession();
        session.startTransaction();
        assertFails("call failed", new GeneralDBTest.Call() {
            public void run() throws Exception {
                session.accessDatabase(new ParamSql("call GDB_FAIL()"), new Hashtable());
            }
        });
        // The session still works after the failed call; the insert of 6 is rolled back, so 5 rows
        // stay committed.
        session.accessDatabase("INSERT INTO GDB_PAGE VALUES (6)");
        session.rollbackTransaction();
        assertEquals(5, committedRows("GDB_PAGE"));
    }

    /**
     * buildObject fills id and uname from the ID column and the UNAME alias.
     */
    public static class Named {
        private int id;
        private String uname;
    }

    @Test
    public void sqlResultOperations() throws Exception {
        GeneralDB gdb = GeneralDB.getGDB("test");
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_USER");
        gdb.accessDatabase("CREATE TABLE GDB_USER (ID INT PRIMARY KEY, USER_NAME VARCHAR(40))");
        gdb.accessDatabase("INSERT INTO GDB_USER VALUES (1, 'b<c'), (2, 'a'), (3, 'c')");

        final SqlResult result = gdb.accessDatabase("SELECT ID, USER_NAME AS UNAME FROM GDB_USER ORDER BY ID");
        // The result has rows 0 to 2, so row 3 is out of range.
        assertFails("Worng row id [3]", new GeneralDBTest.Call() {
            public void run() throws Exception {
                result.moveToRow(3);
            }
        });
        assertEquals("b<c", result.getField(0, "UNAME"));
        // XML output escapes the < of the value as &lt;.
        assertTrue(result.getXmlFormat(), result.getXmlFormat().indexOf("<UNAME>b&lt;c</UNAME>") > 0);
        // Sorting ascending by column 1, UNAME, orders a, b<c, c, so row 0 becomes id 2.
        result.sort(1, true);
        assertEquals("a", result.getField(0, "UNAME"));
        // Row 2 after the sort is id 3 with name c.
        Named bean = (Named) result.buildObject(2, new Named());
        assertEquals(3, bean.id);
        assertEquals("c", bean.uname);
        // Deleting row 0 removes a, leaving b<c and c in that order.
        result.delRow(0);
        Object[][] data = result.getRowData();
        assertEquals(2, data.length);
        assertArrayEquals(new Object[] { "b<c", "c" }, new Object[] { data[0][1], data[1][1] });
    }

    @Test
    public void sqlIsLoggedAtLevelSql() throws Exception {
        final List messages = new ArrayList();
        // ALL lets records at any level through, whatever level GeneralDB logs SQL at.
        sqlLog.setLevel(Level.ALL);
        sqlLog.addHandler(new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        });
        GeneralDB.getGDB("sqllog").accessDatabase(new ParamSql("SELECT {param type='INTEGER'}logged{/param}"), params("logged", new Integer(5)));
        // The logged SQL shows the parameter replaced by a ? placeholder with spaces around it.
        assertTrue(messages.toString(), messages.toString().indexOf("SELECT  ? ") > 0);
        // The bound value is logged under its upper-cased name.
        assertTrue(messages.toString(), messages.toString().indexOf("LOGGED=5") > 0);
    }

    static void writeSettings(String platform) throws Exception {
        // conf.directory is joined to the file name as is, so it must end with a separator.
        FileOutputStream out = new FileOutputStream(System.getProperty("conf.directory") + "reset.properties");
        // Each call replaces the whole file; only db.platform changes between calls.
        out.write(("db.driver=org.mariadb.jdbc.Driver\ndb.url=jdbc:mariadb://127.0.0.1:3306/test\n"
                + "db.username=root\ndb.platform=" + platform + "\n").getBytes("ISO-8859-1"));
        out.close();
    }

    @Test
    public void resetRereadsTheSettingsAndAliasesShareTheDatabase() throws Exception {
        writeSettings("one");
        assertEquals("one", GeneralDB.getGDB("reset").getPlatform());
        writeSettings("two");
        // resetGDB rereads the settings, so the next getGDB sees platform two and still reaches
        // the database.
        GeneralDB.resetGDB("reset");
        GeneralDB reset = GeneralDB.getGDB("reset");
        assertEquals("two", reset.getPlatform());
        assertEquals(1, ((Number) reset.accessDatabase("SELECT 1").getField(0, 0)).intValue());

        // gdb.resetalias is read as a system property and makes resetalias another name for reset.
        System.setProperty("gdb.resetalias", "reset");
        assertSame(reset, GeneralDB.getGDB("resetalias"));
        writeSettings("three");
        // Resetting through the alias resets the database under its target name, and both names
        // still give one instance.
        GeneralDB.resetGDB("resetalias");
        assertEquals("three", GeneralDB.getGDB("reset").getPlatform());
        assertSame(GeneralDB.getGDB("reset"), GeneralDB.getGDB("resetalias"));
        // the old instance hands on to the new pool, and closing it again, as its finalize does, leaves that pool open
        assertEquals(1, ((Number) reset.accessDatabase("SELECT 1").getField(0, 0)).intValue());
        Connection lent = GeneralDB.getGDB("reset").getDBConnection();
        reset.closeConnectionPool();
        // The connection lent by the new pool stays open although the old instance's pool is
        // closed again.
        assertFalse(lent.isClosed());
        // Resetting a name that was never opened fails.
        assertFails("GeneralDB [never opened] does not exist", new GeneralDBTest.Call() {
            public void run() throws Exception {
                GeneralDB.resetGDB("never opened");
            }
        });
    }

    @Test
    public void nonAsciiTextIsKept() throws Exception {
        // Chinese text makes the round trip through the driver unchanged.
        SqlResult result = GeneralDB.getGDB("test").accessDatabase("SELECT '中文' AS T");
        assertEquals("中文", result.getField(0, "T"));
    }
}
