/*
 * Integration tests for one GeneralDB named test: a @Before step recreates GDB_USER, and each test
 * writes and reads it with plain SQL, ParamSql or named SQL, checking values through SqlResult.
 * assertFails and Call, used by the other test classes too, check that a call throws an exception
 * whose message holds a given part.
 */
package com.zaldavan.sql;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/**
 * A database opened from conf.directory: plain SQL, ParamSql with typed and text parameters, and
 * named SQL from XML files.
 */
public class GeneralDBTest {
    GeneralDB gdb;

    /**
     * Bean for ParamSql: id fills ID and userName fills USER_NAME, as the insert of cy shows.
     */
    public static class User {
        private int id;
        private String userName;

        public User(int id, String userName) {
            this.id = id;
            this.userName = userName;
        }
    }

    @Before
    public void createTable() throws Exception {
        gdb = GeneralDB.getGDB("test");
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_USER");
        gdb.accessDatabase("CREATE TABLE GDB_USER (ID INT PRIMARY KEY, USER_NAME VARCHAR(40))");
    }

    @Test
    public void plainSql() throws Exception {
        assertEquals(1, gdb.accessDatabase("INSERT INTO GDB_USER VALUES (1, 'ann')").getEffectedRowCount());
        assertEquals(1, gdb.accessDatabase("INSERT INTO GDB_USER VALUES (2, 'bob')").getEffectedRowCount());
        // UPPER changes both rows, so the count is 2.
        assertEquals(2, gdb.accessDatabase("UPDATE GDB_USER SET USER_NAME = UPPER(USER_NAME)").getEffectedRowCount());

        SqlResult rows = gdb.accessDatabase("SELECT ID, USER_NAME FROM GDB_USER ORDER BY ID");
        assertEquals(2, rows.getRowCount());
        // Columns are indexed from 0, so index 1 is the second selected column.
        assertEquals("USER_NAME", rows.getColumnName(1));
        assertEquals("BOB", rows.getField(1, "USER_NAME"));
        // Tabs separate the words just as spaces do.
        assertEquals(2, gdb.accessDatabase("SELECT ID\tFROM\tGDB_USER").getRowCount());
        // The overload with an extra int of 1 still returns both rows here.
        assertEquals(2, gdb.accessDatabase("SELECT * FROM GDB_USER", 1).getRowCount());

        assertEquals(1, gdb.accessDatabase("DELETE FROM GDB_USER WHERE ID = 1").getEffectedRowCount());
        assertEquals(1, gdb.accessDatabase("SELECT * FROM GDB_USER").getRowCount());
    }

    @Test
    public void paramSqlFromMapHashtableAndBean() throws Exception {
        // An untyped {param} is placed into the SQL text, here as the table name, while typed ones
        // are bound.
        ParamSql insert = new ParamSql("INSERT INTO {param}table{/param} (ID, USER_NAME) VALUES "
                + "({param type='INTEGER'}id{/param}, {param type='VARCHAR'}USER_NAME{/param})");
        Map map = new HashMap();
        map.put("table", "GDB_USER");
        // Lower-case keys and the text "1" for an INTEGER still work: names match without regard
        // to case and text is converted.
        map.put("id", "1");
        map.put("user_name", "ann");
        assertEquals(1, gdb.accessDatabase(insert, map).getEffectedRowCount());
        Hashtable hash = new Hashtable();
        hash.put("TABLE", "GDB_USER");
        hash.put("ID", new Integer(2));
        hash.put("USER_NAME", "bob");
        gdb.accessDatabase(insert, hash);
        Hashtable table = new Hashtable();
        table.put("table", "GDB_USER");
        // Under Session.BEAN the bean's fields supply the parameters not given by name.
        table.put(Session.BEAN, new User(3, "cy"));
        gdb.accessDatabase(insert, table);
        // a parameter given by name wins over the bean's field
        table.put(Session.BEAN, new User(4, "bean"));
        table.put("USER_NAME", "dee");
        gdb.accessDatabase(insert, table);

        SqlResult rows = gdb.accessDatabase("SELECT USER_NAME FROM GDB_USER ORDER BY ID");
        assertEquals(4, rows.getRowCount());
        assertEquals("ann", rows.getField(0, 0));
        assertEquals("bob", rows.getField(1, 0));
        assertEquals("cy", rows.getField(2, 0));
        assertEquals("dee", rows.getField(3, 0));

        // a name given without a type is bound as VARCHAR
        ParamSql byId = ParamSql.parseSql("SELECT USER_NAME FROM GDB_USER WHERE ID = ?", new Vector(Arrays.asList("id")), null);
        // hash still has ID 2, bound here as text, which finds bob.
        assertEquals("bob", gdb.accessDatabase(byId, hash).getField(0, 0));
        // FLOAT is double precision
        hash.put("V", new Double(1.23456789));
        // Adding 0e0 keeps the result a DOUBLE, so all digits of 1.23456789 survive.
        assertEquals(new Double(1.23456789), gdb.accessDatabase(new ParamSql("SELECT {param type='FLOAT'}v{/param} + 0e0 AS V"), hash).getField(0, 0));
    }

    @Test
    public void binaryTextAndNullValuesComeBack() throws Exception {
        gdb.accessDatabase("DROP TABLE IF EXISTS GDB_FILE");
        gdb.accessDatabase("CREATE TABLE GDB_FILE (ID INT, DATA BLOB, NOTE TEXT)");
        Hashtable params = new Hashtable();
        // Includes 255 to check that a byte with the top bit set comes back intact.
        params.put("data", new byte[] { 0, 1, 2, (byte) 255 });
        params.put("note", "long text");
        gdb.accessDatabase(new ParamSql("INSERT INTO GDB_FILE VALUES (1, {param type='BLOB'}data{/param}, "
                + "{param type='CLOB'}note{/param})"), params);
        gdb.accessDatabase("INSERT INTO GDB_FILE VALUES (NULL, NULL, NULL)");

        // In descending order MariaDB puts NULL last, so row 0 is ID 1 and row 1 is the all-NULL
        // row.
        SqlResult rows = gdb.accessDatabase("SELECT ID, DATA, NOTE FROM GDB_FILE ORDER BY ID DESC");
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, (byte[]) rows.getField(0, "DATA"));
        assertEquals("long text", rows.getField(0, "NOTE"));
        // SQL NULL in every column, BLOB and TEXT included, comes back as Java null.
        assertArrayEquals(new Object[] { null, null, null }, rows.getRow(1));

        // a stream whose available() tells less than all that it holds
        params.put("data", new SequenceInputStream(new ByteArrayInputStream(new byte[] { 3 }), new ByteArrayInputStream(new byte[] { 4, 5 })));
        gdb.accessDatabase(new ParamSql("INSERT INTO GDB_FILE VALUES (2, {param type='BLOB'}data{/param}, NULL)"), params);
        assertArrayEquals(new byte[] { 3, 4, 5 }, (byte[]) gdb.accessDatabase("SELECT DATA FROM GDB_FILE WHERE ID = 2").getField(0, 0));
    }

    @Test
    public void namedSqlFromXml() throws Exception {
        gdb.accessDatabase("INSERT INTO GDB_USER VALUES (1, 'ann'), (2, 'bob')");
        // Loads users.xml so User_byId can be found by name.
        gdb.loadParamSql("users.xml");
        Hashtable params = new Hashtable();
        params.put("id", new Integer(2));
        assertEquals("bob", gdb.accessDatabase("User_byId", params).getField(0, "USER_NAME"));

        // SQL_Item.xml is found from the name alone
        params.put("id", new Integer(1));
        SqlResult names = gdb.accessDatabase("Item_names", params);
        assertEquals(1, names.getRowCount());
        assertEquals("bob", names.getField(0, 0));

        // db.platform=mariadb selects the platform variant
        assertEquals("mariadb", gdb.accessDatabase("User_count", new Hashtable()).getField(0, "PLATFORM"));
    }

    @Test
    public void errorsCarryTheirMessages() throws Exception {
        // An unknown name fails with the name in brackets.
        assertFails("Cannot get funcname [Nothing_here]", new Call() {
            public void run() throws Exception {
                gdb.accessDatabase("Nothing_here", new Hashtable());
            }
        });
        // A missing untyped parameter fails naming it in upper case.
        assertFails("[NAME]", new Call() {
            public void run() throws Exception {
                gdb.accessDatabase(new ParamSql("SELECT * FROM {param}name{/param}"), new Hashtable());
            }
        });
        // A {param} without its closing tag is rejected when the ParamSql is built, before any
        // database call.
        assertFails("Invalid SQL string", new Call() {
            public void run() throws Exception {
                new ParamSql("SELECT {param}name");
            }
        });
        assertFails("can't convert it into int [ID]", new Call() {
            public void run() throws Exception {
                Hashtable params = new Hashtable();
                params.put("id", "one");
                gdb.accessDatabase(new ParamSql("SELECT * FROM GDB_USER WHERE ID = {param type='INTEGER'}id{/param}"), params);
            }
        });
    }

    public interface Call {
        void run() throws Exception;
    }

    /**
     * fail throws an AssertionError, which catch (Exception) does not catch, so a call that
     * succeeds fails the test.
     */
    public static void assertFails(String messagePart, Call call) {
        try {
            call.run();
            fail("no error");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf(messagePart) >= 0);
        }
    }
}
