/*
 * Empties Oracle BLOB and CLOB columns of a row selected for update, extending the thin-driver
 * select-for-update executor. emptyLob opens each LOB read-write and truncates it. closeLob then
 * closes the LOB again.
 */
package com.zaldavan.sql.executor;

import com.zaldavan.sql.FuncSqlException;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Select-for-update executor that empties and closes Oracle9i LOBs.
 */
public class Oracle9iSelectForUpdateStmtExecutor extends OracleThinSelectForUpdateStmtExecutor {
    protected Object emptyLob(String sqlString, ResultSet rset, int colIndex, String funcName) throws IOException, FuncSqlException, SQLException {
        // A SQL NULL column yields null, and nothing is opened.
        Object lob = rset.getObject(colIndex);
        if (lob == null) {
            return null;
        }
        // Each LOB is opened read-write, cut to length 0 and left open after the method returns;
        // any other column type comes back untouched.
        if (lob instanceof BLOB) {
            ((BLOB) lob).open(BLOB.MODE_READWRITE);
            ((BLOB) lob).trim(0);
        } else if (lob instanceof CLOB) {
            ((CLOB) lob).open(CLOB.MODE_READWRITE);
            ((CLOB) lob).trim(0);
        }
        return lob;
    }

    protected void closeLob(Object lob) throws SQLException {
        // Only BLOB and CLOB objects are closed; any other object, null included, is ignored.
        if (lob instanceof BLOB) {
            ((BLOB) lob).close();
        } else if (lob instanceof CLOB) {
            ((CLOB) lob).close();
        }
    }
}
