package com.zaldavan.sql.util;

import static com.zaldavan.sql.GeneralDBTest.assertFails;
import static org.junit.Assert.assertEquals;

import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.GeneralDBTest;

import org.junit.Test;

/**
 * Ids through the row lock of OBJECT_ID_FACTORY. The mode is read once per JVM, and each test
 * class runs in a JVM of its own.
 */
public class ObjectIdFactoryMultiVMTest {

    @Test
    public void eachIdIsTheStoredOnePlusOne() throws Exception {
        System.setProperty("idFactory.multiVM", "true");
        GeneralDB util = ObjectIdFactoryTest.createTable();
        util.accessDatabase("INSERT INTO OBJECT_ID_FACTORY (ID_NAME, ID) VALUES ('ticket', 41)");
        assertEquals(42, ObjectIdFactory.getObjectId("ticket"));
        assertEquals(42, ObjectIdFactoryTest.storedId(util, "ticket"));
        util.accessDatabase("UPDATE OBJECT_ID_FACTORY SET ID = 99 WHERE ID_NAME = 'ticket'");
        assertEquals(100, ObjectIdFactory.getObjectId("ticket"));
        assertEquals(100, ObjectIdFactoryTest.storedId(util, "ticket"));
        assertFails("Object Name [receipt] Not Found", new GeneralDBTest.Call() {
            public void run() throws Exception {
                ObjectIdFactory.getObjectId("receipt");
            }
        });
    }
}
