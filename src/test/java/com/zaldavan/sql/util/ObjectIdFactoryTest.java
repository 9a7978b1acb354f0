/*
 * Takes ids from the util database's OBJECT_ID_FACTORY table. createTable rebuilds the table from
 * the library's schema resource, and storedId reads the ID stored for a name. Both are also used
 * by the multi-VM test.
 */
package com.zaldavan.sql.util;

import static com.zaldavan.sql.GeneralDBTest.assertFails;
import static org.junit.Assert.assertEquals;

import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.GeneralDBTest;
import com.zaldavan.sql.ParamSql;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Ids from the database called util, cached in this VM.
 */
public class ObjectIdFactoryTest {

    /** Creates OBJECT_ID_FACTORY empty, from the schema that ships with the library. */
    static GeneralDB createTable() throws Exception {
        InputStream schema = ObjectIdFactory.class.getResourceAsStream("OBJECT_ID_FACTORY.sql");
        GeneralDB util = GeneralDB.getGDB("util");
        util.accessDatabase("DROP TABLE IF EXISTS OBJECT_ID_FACTORY");
        // The \A delimiter makes next() return the whole resource. The regex then strips each --
        // comment up to and including its newline.
        util.accessDatabase(new Scanner(schema, "UTF-8").useDelimiter("\\A").next().replaceAll("--[^\n]*\n", ""));
        return util;
    }

    static long storedId(GeneralDB util, String name) throws Exception {
        Hashtable params = new Hashtable();
        params.put("name", name);
        return ((Number) util.accessDatabase(new ParamSql(
                "SELECT ID FROM OBJECT_ID_FACTORY WHERE ID_NAME = {param type='VARCHAR'}name{/param}"), params)
                .getField(0, 0)).longValue();
    }

    static GeneralDB util;

    @BeforeClass
    public static void emptyTable() throws Exception {
        util = createTable();
    }

    @Test
    public void idsFollowOnePerName() throws Exception {
        assertEquals(1, ObjectIdFactory.getObjectId("order"));
        assertEquals(2, ObjectIdFactory.getObjectId("order"));
        // When 100 is given as the base, the first id handed out is 101.
        assertEquals(101, ObjectIdFactory.getObjectId("invoice", 100));
        // After setId sets order to 500, the next id is 501, and that same value is the one
        // stored.
        ObjectIdFactory.setId("order", 500);
        assertEquals(501, ObjectIdFactory.getObjectId("order"));
        assertEquals(501, storedId(util, "order"));
        assertEquals(101, storedId(util, "invoice"));

        // a name whose lookup fails gets no id, rather than one that starts over
        util.accessDatabase("DROP TABLE OBJECT_ID_FACTORY");
        // The failure message must name the dropped table.
        assertFails("OBJECT_ID_FACTORY", new GeneralDBTest.Call() {
            public void run() throws Exception {
                ObjectIdFactory.getObjectId("refund");
            }
        });
    }
}
