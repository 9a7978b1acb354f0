/*
 * Starts a GeneralDB HTTP server in a separate JVM, waits for its port, then runs queries through
 * the GeneralDBs named remote, remotezip and remotefail, and through an HttpAgent. All tests share
 * the one table GDB_USER, created empty once per class. The tests use separate ids (1 to 3, then
 * 7, 8 and 9), and the first test filters on ID <= 3, so no test depends on the order in which
 * they run.
 */
package com.zaldavan.sql.client;

import static com.zaldavan.sql.GeneralDBJobsTest.params;
import static com.zaldavan.sql.GeneralDBTest.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.GeneralDBTest;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.SqlResult;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HTTPSession and HttpAgent against the stand-in server in stubs/, started as the README starts
 * it, in a process of its own.
 */
public class RemoteTest {
    static final int PORT = 18931;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Under Maven Surefire the test class path is in surefire.test.class.path; elsewhere the
        // JVM's own class path is used, so the child JVM can load both the server and the project
        // classes.
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // The child's output and errors both go to target/gdbserver.log, which is where to look
        // when startup fails.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                "-Dconf.directory=stubs/gdbserver/conf/", "gdbserver.GeneralDBServer", "" + PORT)
                .redirectErrorStream(true).redirectOutput(new File("target/gdbserver.log")).start();
        // Tries the port up to 100 times, 100 ms apart (about 10 seconds). If the port never
        // opens, the loop just ends and the first database call below fails instead.
        for (int i = 0; i < 100; i++) {
            try {
                new Socket("127.0.0.1", PORT).close();
                break;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        // The table is dropped and recreated so that each run starts with no rows.
        GeneralDB remote = GeneralDB.getGDB("remote");
        remote.accessDatabase("DROP TABLE IF EXISTS GDB_USER");
        remote.accessDatabase("CREATE TABLE GDB_USER (ID INT PRIMARY KEY, USER_NAME VARCHAR(40))");
    }

    @AfterClass
    public static void stopServer() {
        // Kills the child JVM so that it does not keep holding PORT after the tests.
        server.destroy();
    }

    @Test
    public void httpMode() throws Exception {
        final GeneralDB remote = GeneralDB.getGDB("remote");
        ParamSql insert = new ParamSql("INSERT INTO GDB_USER VALUES ({param type='INTEGER'}id{/param}, "
                + "{param type='VARCHAR'}name{/param})");
        for (int id = 1; id <= 3; id++) {
            // Each single-row insert must report exactly one affected row.
            assertEquals(1, remote.accessDatabase(insert, params("id", new Integer(id), "name", "user" + id)).getEffectedRowCount());
        }
        SqlResult all = remote.accessDatabase("SELECT ID, USER_NAME FROM GDB_USER WHERE ID <= 3 ORDER BY ID");
        assertEquals(3, all.getRowCount());
        assertEquals("user3", all.getField(2, "USER_NAME"));

        // With rows 1, 2 and 3 and an index and count of 1, the page holds only the second row (ID
        // 2). The effected-row count still reports all 3 matching rows.
        SqlResult page = remote.accessDatabase("SELECT ID FROM GDB_USER WHERE ID <= 3 ORDER BY ID", 1, 1);
        assertEquals(1, page.getRowCount());
        assertEquals(3, page.getEffectedRowCount());
        assertEquals(2, ((Number) page.getField(0, 0)).intValue());

        // Item_names is found in SQL_Item.xml on the client
        assertEquals("user2", remote.accessDatabase("Item_names", params("id", new Integer(1))).getField(0, 0));

        // The database's error text travels back through the server and is raised on the client.
        assertFails("NO_SUCH_TABLE' doesn't exist", new GeneralDBTest.Call() {
            public void run() throws Exception {
                remote.accessDatabase("SELECT * FROM NO_SUCH_TABLE");
            }
        });

        // After the reset, getGDB builds a new client, yet it still sees the three rows, because
        // they live on the server.
        GeneralDB.resetGDB("remote");
        assertEquals(3, GeneralDB.getGDB("remote").accessDatabase("SELECT ID FROM GDB_USER WHERE ID <= 3").getRowCount());
    }

    @Test
    public void serverErrorStatus() throws Exception {
        // A second local server on PORT + 1 answers every request with status 500 and no body.
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT + 1), 0);
        failing.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        failing.start();
        try {
            // both transports meet the status, and the first one's error comes back
            assertFails("500", new GeneralDBTest.Call() {
                public void run() throws Exception {
                    GeneralDB.getGDB("remotefail").accessDatabase("SELECT 1");
                }
            });
        } finally {
            // stop(0) releases the port at once, even when the assertion fails.
            failing.stop(0);
        }
    }

    @Test
    public void httpzipMode() throws Exception {
        // The row is written through remote and read through remotezip, so both must reach the
        // same database.
        GeneralDB.getGDB("remote").accessDatabase("INSERT INTO GDB_USER VALUES (9, 'zipped')");
        SqlResult result = GeneralDB.getGDB("remotezip").accessDatabase("SELECT USER_NAME FROM GDB_USER WHERE ID = 9");
        assertEquals("zipped", result.getField(0, 0));
    }

    @Test
    public void httpAgent() throws Exception {
        GeneralDB.getGDB("remote").accessDatabase("INSERT INTO GDB_USER VALUES (7, 'agent')");
        // The server handles every path, so /agent only has to reach the same process.
        HttpAgent agent = new HttpAgent("remote", "http://127.0.0.1:" + PORT + "/agent");
        // The id is sent as the string "7" even though the parameter is typed INTEGER.
        SqlResult result = agent.accessDatabase("SELECT ID, USER_NAME FROM GDB_USER WHERE ID = {param type='INTEGER'}id{/param}",
                params("id", "7"));
        assertArrayEquals(new String[] { "ID", "USER_NAME" }, result.getColumnNames());
        assertEquals("agent", result.getField(0, "USER_NAME"));

        // For a statement that returns no columns, the agent gets no result and returns null.
        assertNull(agent.accessDatabase("INSERT INTO GDB_USER VALUES (8, 'inserted')", new Hashtable()));
        assertEquals("inserted", GeneralDB.getGDB("remote").accessDatabase("SELECT USER_NAME FROM GDB_USER WHERE ID = 8").getField(0, 0));

        agent.loadParamSql("users.xml");
        final HttpAgent server = agent;
        // A missing SQL file makes loadParamSql fail with the error text that comes back from the
        // server.
        assertFails("SQL file [missing.xml] is found neither", new GeneralDBTest.Call() {
            public void run() throws Exception {
                server.loadParamSql("missing.xml");
            }
        });
    }
}
