/*
 * Runs a parameterised SELECT as a locking read, then writes parameter values back into the one
 * row it returns, all inside a single transaction. executePreparedStatement turns auto-commit off,
 * calls doSelectForUpdate and then commits, or rolls back on any failure, before restoring the
 * caller's auto-commit setting. doSelectForUpdate matches each column to a parameter by its
 * upper-cased name, converts the value to the column's JDBC type and buffers it on the result set.
 * Blob and clob columns go through the overridable updateBlob and updateClob methods, whose
 * boolean return decides whether the row is then written with updateRow.
 */
package com.zaldavan.sql.executor;

import com.zaldavan.sql.FuncSqlException;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.ParameterList;
import com.zaldavan.sql.SqlResult;
import com.zaldavan.sql.StatementExecutor;
import com.zaldavan.sql.impl.DefaultSqlResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;

/**
 * Works from the inherited connection, paramSql, paramList and assembledSqlString fields, so these
 * must hold values before buildPreparedStatement and executePreparedStatement run.
 */
public class SelectForUpdateStmtExecutor extends StatementExecutor {
    /**
     * Creates a SelectForUpdateStmtExecutor with the Connection, ParamSql and
     * ParameterList.
     *
     * @param connection the sql connection for the executor.
     * @param paramSql the parameter sql to execute.
     * @param paramList the parameter list of the execute.
     */
    public SelectForUpdateStmtExecutor(Connection connection, ParamSql paramSql, ParameterList paramList) {
        super(connection, paramSql, paramList);
    }
    public SelectForUpdateStmtExecutor(){}

    /**
     * The result wraps the count from doSelectForUpdate, which is 0 when no row matched and 1
     * otherwise.
     */
    protected SqlResult executePreparedStatement(PreparedStatement ps)
            throws SQLException, FuncSqlException, IOException {
        // Auto-commit is turned off so the row lock, the column updates and the commit form one
        // transaction. The caller's setting is restored after the commit, or after the rollback
        // that a failure ends in.
        boolean isAutoCommit = connection.getAutoCommit();
        // The caller's flag is read first so the finally block can put it back whichever way the
        // transaction ends.
        connection.setAutoCommit(false);

        SqlResult result;
        try {
            // Column updates happen inside doSelectForUpdate, so the commit on the next line is
            // what makes them and the row lock final.
            result = new DefaultSqlResult(doSelectForUpdate(ps, paramList));
            connection.commit();
        } catch (Throwable t) {
            // Rolling back drops any partly written LOB or column data and releases the row lock
            // before the error propagates.
            connection.rollback();
            throw t;
        } finally {
            connection.setAutoCommit(isAutoCommit);
        }

        return result;
    }

    /**
     * The SQL text comes from assembledSqlString, so assembly must already have run; the statement
     * is scrollable and updatable so that doSelectForUpdate can change the row through its result
     * set.
     */
    protected PreparedStatement buildPreparedStatement() throws FuncSqlException, IOException, SQLException {
        PreparedStatement ps = null;

        String sqlString = assembledSqlString;

        ps = connection.prepareStatement(sqlString, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        // prepare the PreparedStatement and return it; one that fails to bind is closed here
        try {
            // Binds paramSql's placeholders from paramList; if binding fails the statement is
            // closed before the error propagates, so the caller never receives a half-built
            // statement.
            prepareStatement(ps, paramSql, paramList);
        } catch (Throwable t) {
            ps.close();
            throw t;
        }

        return ps;
    }

    // returns 0 if no row was selected, 1 otherwise
    protected int doSelectForUpdate(PreparedStatement ps, ParameterList param) throws SQLException, FuncSqlException, IOException {
        // only a single row is updated
        ps.setMaxRows(1);

        // Only the first row is read, and setMaxRows(1) keeps the driver from returning more.
        ResultSet rset = ps.executeQuery();
        boolean hasNext = rset.next();
        // With no matching row nothing is written, and executePreparedStatement still commits an
        // empty transaction.
        if (!hasNext) {
            return 0;
        }

        int i = 0;

        int colCount = 0;
        ResultSetMetaData meta = rset.getMetaData();

        colCount = meta.getColumnCount();

        for (i = 0; i < colCount; i++) {
            String pName = meta.getColumnName(i + 1);

            // Parameter keys are looked up in upper case, so a column reported as "name" reads the
            // parameter "NAME"; parameters stored under lower-case keys are never found.
            Object pValue = param.get(pName.toUpperCase());

            // A column is left alone when it has no parameter, or when the metadata marks it
            // read-only or not writable.
            if (pValue == null) {
                continue;
            } else if (meta.isReadOnly(i + 1)) {
                continue;
            } else if (!meta.isWritable(i + 1)) {
                continue;
            }

            switch (meta.getColumnType(i + 1)) {
                case Types.CHAR:
                case Types.VARCHAR:
                    rset.updateString(i + 1, String.valueOf(pValue));
                    break;
                // Number values are narrowed without a range check, so an Integer 300 is stored as
                // 44 (300 - 256), while the string "300" fails Byte.parseByte and raises
                // FuncSqlException.
                case Types.TINYINT:
                    byte b;
                    if (pValue instanceof Number) {
                        b = ((Number) pValue).byteValue();
                    } else {
                        try {
                            b = Byte.parseByte(String.valueOf(pValue));
                        } catch (Throwable _t) {
                            throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into byte [" + pName + "]", _t);
                        }
                    }

                    rset.updateByte(i + 1, b);
                    break;
                // Same rule as TINYINT: a Number is narrowed with shortValue, and any other value
                // must parse as a short or the column fails with FuncSqlException.
                case Types.SMALLINT:
                    short s;
                    if (pValue instanceof Number) {
                        s = ((Number) pValue).shortValue();
                    } else {
                        try {
                            s = Short.parseShort(String.valueOf(pValue));
                        } catch (Throwable _t) {
                            throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into short [" + pName + "]", _t);
                        }
                    }
                    rset.updateShort(i + 1, s);
                    break;
                // A Double 12.5 is truncated to 12 by intValue, but the string "12.5" fails
                // Integer.parseInt and raises FuncSqlException.
                case Types.INTEGER:
                    int _int;
                    if (pValue instanceof Number) {
                        _int = ((Number) pValue).intValue();
                    } else {
                        try {
                            _int = Integer.parseInt(String.valueOf(pValue));
                        } catch (Throwable _t) {
                            throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into int [" + pName + "]", _t);
                        }
                    }
                    rset.updateInt(i + 1, _int);
                    break;
                case Types.BIGINT:
                    long _long;
                    if (pValue instanceof Number) {
                        _long = ((Number) pValue).longValue();
                    } else {
                        try {
                            _long = Long.parseLong(String.valueOf(pValue));
                        } catch (Throwable _t) {
                            throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into long [" + pName + "]", _t);
                        }
                    }
                    rset.updateLong(i + 1, _long);
                    break;
                // JDBC FLOAT is double precision, so the value is kept as a double rather than
                // narrowed to float.
                case Types.FLOAT:
                    double _float;
                    if (pValue instanceof Number) {
                        _float = ((Number) pValue).doubleValue();
                    } else {
                        try {
                            _float = Double.parseDouble(String.valueOf(pValue));
                        } catch (Throwable _t) {
                            throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into float [" + pName + "]", _t);
                        }
                    }
                    rset.updateDouble(i + 1, _float);
                    break;
                // DOUBLE and REAL are written as double too; JDBC FLOAT is double precision.
                case Types.DOUBLE:
                case Types.REAL:
                    double _double;
                    if (pValue instanceof Number) {
                        _double = ((Number) pValue).doubleValue();
                    } else {
                        try {
                            _double = Double.parseDouble(String.valueOf(pValue));
                        } catch (Throwable _t) {
                            throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into double [" + pName + "]", _t);
                        }
                    }
                    rset.updateDouble(i + 1, _double);
                    break;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    BigDecimal dec;

                    try {
                        // The value is converted through its string form, so a Double 0.1 gives a
                        // BigDecimal of exactly 0.1 rather than its binary expansion.
                        dec = new BigDecimal(String.valueOf(pValue));
                    } catch (Throwable _t) {
                        throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into DECIMAL [" + pName + "]", _t);
                    }

                    rset.updateBigDecimal(i + 1, dec);
                    break;
                case Types.BINARY:
                case Types.VARBINARY:
                    byte[] bytes;

                    if (pValue instanceof byte[]) {
                        bytes = (byte[]) pValue;
                    } else {
                        // Values that are not already byte[] are written as the UTF-8 bytes of
                        // their string form.
                        bytes = String.valueOf(pValue).getBytes("UTF8");
                    }
                    rset.updateBytes(i + 1, bytes);
                    break;
                case Types.BLOB:
                case Types.LONGVARBINARY:
                    // A false return from the hook ends the method at once with 1, skipping the
                    // remaining columns and updateRow; the base updateBlob returns true, so the
                    // loop carries on.
                    if (!updateBlob(rset, i + 1, pValue)) {
                        return 1;
                    }
                    break;
                case Types.CLOB:
                case Types.LONGVARCHAR:
                    // Same contract as the BLOB case: false means the hook has written the LOB
                    // itself and the row is not written through updateRow.
                    if (!updateClob(rset, i + 1, pValue)) {
                        return 1;
                    }
                    break;
                // NULL-typed columns receive nothing, even when a parameter with that name exists.
                case Types.NULL:
                    break;
                case Types.DATE:
                    Date theDate;

                    // java.sql.Date, Time and Timestamp are subclasses of java.util.Date, so they
                    // are accepted here too; strings and numbers are rejected.
                    if (pValue instanceof java.util.Date) {
                        theDate = new Date(((java.util.Date) pValue).getTime());
                    } else if (pValue instanceof Calendar) {
                        theDate = new Date(((Calendar) pValue).getTime().getTime());
                    } else {
                        throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into Date [" + pName + "]");
                    }
                    rset.updateDate(i + 1, theDate);
                    break;
                case Types.TIME:
                    Time theTime;

                    if (pValue instanceof java.util.Date) {
                        theTime = new Time(((java.util.Date) pValue).getTime());
                    } else if (pValue instanceof Calendar) {
                        theTime = new Time(((Calendar) pValue).getTime().getTime());
                    } else {
                        throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into Time [" + pName + "]");
                    }
                    rset.updateTime(i + 1, theTime);
                    break;
                case Types.TIMESTAMP:
                    Timestamp theTimestamp;

                    if (pValue instanceof java.util.Date) {
                        theTimestamp = new Timestamp(((java.util.Date) pValue).getTime());
                    } else if (pValue instanceof Calendar) {
                        theTimestamp = new Timestamp(((Calendar) pValue).getTime().getTime());
                    } else {
                        throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into Timestamp [" + pName + "]");
                    }
                    rset.updateTimestamp(i + 1, theTimestamp);
                    break;
                // Unlisted types are written as the value's string form, leaving the conversion to
                // the driver.
                case Types.OTHER:
                default:
                    rset.updateString(i + 1, String.valueOf(pValue));
                    break;
            }
        }
        // updateRow sends all buffered column changes to the database in one step and must run
        // before the result set is closed.
        rset.updateRow();
        rset.close();
        return 1;
    }

    /**
    * Update BLOB data
    * @param rset ResultSet the ResultSet
    * @param colIndex int the column index
    * @param value Object the lob value
    * @throws SQLException
    * @return boolean
    */
   protected boolean updateBlob(ResultSet rset, int colIndex, Object value)
           throws SQLException, FuncSqlException, IOException {
       // doSelectForUpdate never passes null here, but any other value that is not a stream or
       // byte[] is written as its UTF-8 text, so an Integer 42 becomes the two bytes "42".
       InputStream ins = null;
       if (value instanceof InputStream) {
           ins = (InputStream) value;
       } else if (value instanceof byte[]) {
           ins = new ByteArrayInputStream((byte[]) value);
       } else {
           ins = new ByteArrayInputStream(String.valueOf(value).getBytes("UTF8"));
       }

       // No length is given, so the driver reads the stream to its end; available() may tell less
       // than a caller's stream holds.
       rset.updateBinaryStream(colIndex, ins);

       // True lets doSelectForUpdate continue with the remaining columns and write the row with
       // updateRow.
       return true;
   }
   protected boolean updateClob(ResultSet rset, int colIndex, Object value) throws SQLException, FuncSqlException, IOException{
       // A null value clears the column to an empty string instead of leaving the old content.
       if(value==null) value="";
       String valueString = String.valueOf(value);
       StringReader reader = new StringReader(valueString);
       // The length given is the string's char count, so the reader is consumed exactly once to
       // its end.
       rset.updateCharacterStream(colIndex, reader, valueString.length());

       // True keeps doSelectForUpdate going, so the stream buffered here is written by its final
       // updateRow.
       return true;
   }
}
