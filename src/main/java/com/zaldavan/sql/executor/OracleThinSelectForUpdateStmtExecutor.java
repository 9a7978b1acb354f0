package com.zaldavan.sql.executor;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.DataType;
import com.zaldavan.sql.FuncSqlException;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.ParameterList;
import com.zaldavan.sql.SqlType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.sql.BLOB;
import oracle.sql.CLOB;
import oracle.sql.ROWID;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.jdbc.vendor.oracle.OracleThinBlob;

/**
 * Select-for-update executor for the Oracle thin driver. Instead of being bound as parameters, LOB
 * columns are first reset to an empty LOB and then filled through the LOB's own stream.
 */
public class OracleThinSelectForUpdateStmtExecutor extends SelectForUpdateStmtExecutor{

	/**
     * assemble the formated sql result with the real parameters and eliminate
     * the sub-optional sql fragments whose parameters were not feeded.
     *
     * @param sql the parameter sql
     * @param params the parameter list
     * @return the assembled sql
     */
    protected String assembleSql(ParamSql sql, ParameterList params) throws FuncSqlException, IOException, SQLException {
        String sqlString = sql.assembleSql(params);

        // check if the parameter sql is a select and do some specification
        // according to the database vendor
        if (sql.getType() == SqlType.SQL_SELECT_FOR_UPDATE && SqlType.getSqlType(sqlString) != SqlType.SQL_SELECT_FOR_UPDATE) {
            // if is a select statement, but not a select for update in form,
            // transform it into a select for update

            sqlString = sqlString + " FOR UPDATE ";
        }
        return sqlString;
    }

    /**
     * Parse a position holder node to get the specified data type and append the
     * appropriate sql fragment.
     *
     * @param node the node to check.
     * @param paramNames the Vector of column/Reader to be as parameters, it will
     *            be updated.
     * @param index the current index of the parameter.
     * @param indexStack the Vector to hold indexes of the parameter, it will
     *            be updated.
     * @return the assembled sql fragments.
     */
    protected static String parseParamTag(Node node, Vector paramNames, int index, Vector indexStack) {
        // Tag names are upper-cased, so "param", "Param" and "PARAM" all match.
        String nodeName = node.getNodeName().toUpperCase();
        Boolean escaping = Boolean.FALSE;
        String type = "TEXT";

        if (nodeName.equals("PARAM")) {
            Element eNode = (Element) node;

            if (eNode.getAttribute("type") != null) {
                type = eNode.getAttribute("type").toUpperCase();

                // valid and word-format data type
                if (!DataType.isValidDataType(type)) {
                    type = "TEXT";
                }
            }
            if (eNode.getAttribute("escaping") != null) {
                // The Boolean constructor yields TRUE only for "true" in any case; any other text
                // yields FALSE.
                escaping = new Boolean(eNode.getAttribute("escaping"));
            }
        } else if (nodeName.equals("BLOBPARAM")) {
            type = "BLOB";
        } else if (nodeName.equals("CLOBPARAM")) {
            type = "CLOB";
        }
        // binary parameter
        if (nodeName.equals("VBINPARAM")) {
            type = "LONGVARBINARY";
        }

        Node tmpNode = node.getFirstChild();
        if (tmpNode == null || tmpNode.getNodeType() != Node.TEXT_NODE) {
            // no parameter name given
            return "";
        }

        // TEXT parameters produce no "?". They are recorded as {escaping, name, {index}} in
        // indexStack and contribute an empty fragment.
        if (type.equals("TEXT")) {
            indexStack.addElement(new Object[]{escaping, tmpNode.getNodeValue(), new int[]{index}});
            return "";
        } else if (type.equals("BLOB")) {
            // The column receives an empty LOB in the statement. Its content is written later
            // through the LOB stream.
            return " empty_blob () ";
        } else if (type.equals("CLOB")) {
            return " empty_clob () ";
        } else {
            // Every "?" returned here gets one paramNames entry {type array, name}, so entry order
            // must follow "?" order in the SQL.
            paramNames.addElement(new Object[]{DataType.getTypeArray(type), tmpNode.getNodeValue()});
            return " ? ";
        }
    }

    /**
     * A null value writes an empty CLOB. Returning false tells doSelectForUpdate to stop at once,
     * because emptyLob has closed rset and no updateRow may follow.
     */
    protected boolean updateClob(ResultSet rset, int colIndex, Object value) throws IOException, FuncSqlException, SQLException {
        String sqlString = assembledSqlString;
        CLOB clob = (CLOB) rset.getClob(colIndex);
        // rset is closed after this call and must not be used again.
        clob = (CLOB)emptyLob(sqlString, rset, colIndex, "empty_clob ()");

        Reader reader = null;
        if (value == null) {
            value = "";
        }


        if (value instanceof Reader) {
            reader = (Reader) value;
        } else {
            reader = new StringReader(String.valueOf(value));
        }

        Writer writer = clob.getCharacterOutputStream();

        char[] buf = new char[10240];
        int len = 0;
        try {
            while ((len = reader.read(buf)) > 0) {
                writer.write(buf, 0, len);
            }
        } finally {
            // The writer is flushed and closed even if reading fails. closeLob runs last.
            writer.flush();
            writer.close();
            closeLob(clob);
        }
        return false;
    }

    protected void closeLob(Object clob) throws SQLException {
        // hook for subclasses that need to release the LOB
    }

    /**
     * Returns the first whitespace-separated token after the first FROM, in any case. For "SELECT
     * DOC FROM T_FILE WHERE ID=?" the result is "T_FILE". Throws when there is no FROM or FROM is
     * the last token.
     */
    private String getTableName(String sqlString) throws FuncSqlException {
        StringTokenizer st = new StringTokenizer(sqlString);
        while (st.hasMoreTokens()) {
            String str = st.nextToken();
            if (!str.equalsIgnoreCase("FROM")) {
                continue;
            } else if (st.hasMoreTokens()) {
                return st.nextToken();
            } else {
                break;
            }

        }
        throw new FuncSqlException("Not a select sql, can't found out tableName[" + sqlString + "]");
    }

    /**
     * Sets the column to funcName on the current row, found by ROWID, then selects it again. The
     * returned LOB object is then open for writing. Throws if the row is no longer found.
     */
    protected Object emptyLob(String sqlString, ResultSet rset, int colIndex, String funcName) throws IOException, FuncSqlException, SQLException {

        ResultSetMetaData meta = rset.getMetaData();
        String tableName = getTableName(sqlString);
        String colName = meta.getColumnName(colIndex);

        ROWID rowid = (ROWID)rset.getObject(0);
        String rowId = new String(rowid.getBytes());

        Statement st = rset.getStatement();
        Connection conn = st.getConnection();

        // Everything needed from rset (metadata, ROWID, statement, connection) is read before rset
        // and its statement are closed.
        rset.close();
        st.close();

        // do the update
        String updateSqlString = "UPDATE " + tableName + " SET " + colName + " = " + funcName + " WHERE ROWID = '" + rowId + "'";
        Statement updateSt = conn.createStatement();
        try {
            updateSt.executeUpdate(updateSqlString);
        } finally {
            updateSt.close();
        }

        // do the query
        String selectSqlString = "SELECT " + colName + " FROM " + tableName + " WHERE ROWID = '" + rowId + "'";
        // This runs on the same connection and inside the same transaction, so it sees the UPDATE
        // above before any commit. The LOB stays usable once the statement and its cursor are
        // closed.
        PreparedStatement ps = conn.prepareStatement(selectSqlString, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
        try {
            rset = ps.executeQuery();
            if (rset.next()) {
                return rset.getObject(1);
            } else {
                throw new FuncSqlException("Can't found LOB Object: ROWID = '" + rowId + "'");
            }
        } finally {
            ps.close();
        }

    }

    /**
     * Variant that always treats the LOB as oracle.sql.BLOB and calls closeLob after writing. Like
     * updateClob, it returns false.
     */
    protected boolean updateBlob0(ResultSet rset, int colIndex, Object value)
            throws IOException, FuncSqlException, SQLException {
        String sqlString = assembledSqlString;
        Logger logger = Logger.getLogger(getClass());
        Object obj = emptyLob(sqlString, rset, colIndex, "empty_blob ()");
        // The debug line lists the LOB's class and interfaces, which shows which driver's wrapper
        // came back.
        String msg = "Empty BLOB Result: " + obj.getClass().getName() + " Implemented: ";
        Class[] interfaces = obj.getClass().getInterfaces();
        for(int i=0; i<interfaces.length; ++i){
            msg += interfaces[i].getName()+" ";
        }
        logger.debug(msg);
        BLOB blob = (BLOB)obj;
        InputStream ins = null;
        if (value instanceof InputStream) {
            ins = (InputStream) value;
        } else if (value instanceof byte[]) {
            ins = new ByteArrayInputStream((byte[]) value);
        } else {
            ins = new ByteArrayInputStream(String.valueOf(value).getBytes("UTF8"));
        }

        OutputStream out = blob.getBinaryOutputStream();

        byte[] buf = new byte[1024];
        int len = 0;
        try {
            while ((len = ins.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.flush();
            out.close();
            closeLob(blob);
        }
        return false;
    }

    /**
     * Cached per class loader of this class, shared by every instance, and computed on first use.
     */
    private static Boolean usingWeblogic = null;
    public boolean isUsingWeblogic(){
        if(usingWeblogic!=null){
            return usingWeblogic.booleanValue();
        }
        ClassLoader clsLoader = getClass().getClassLoader();
        // With the bootstrap loader there is no loader to ask, so WebLogic is treated as absent.
        if(clsLoader==null){
            usingWeblogic = new Boolean(false);
            return usingWeblogic.booleanValue();
        }

        // detect the WebLogic Oracle driver by looking for its BLOB class
        URL url = clsLoader.getResource("weblogic/jdbc/vendor/oracle/OracleThinBlob.class");
        usingWeblogic = new Boolean(url!=null);

        return usingWeblogic.booleanValue();
    }



    /**
     * Same flow as updateBlob0, but the output stream is taken from whichever BLOB type the driver
     * returned. closeLob runs last.
     */
    protected boolean updateBlob(ResultSet rset, int colIndex, Object value)
            throws IOException, FuncSqlException, SQLException {
        String sqlString = assembledSqlString;
        Logger logger = Logger.getLogger(getClass());
        Object obj = emptyLob(sqlString, rset, colIndex, "empty_blob ()");
        String msg = "Empty BLOB Result: " + obj.getClass().getName() + " Implemented: ";
        Class[] interfaces = obj.getClass().getInterfaces();
        for(int i=0; i<interfaces.length; ++i){
            msg += interfaces[i].getName()+" ";
        }
        logger.debug(msg + " Using weblogic:"+isUsingWeblogic());


        OutputStream out = null;
        if(isUsingWeblogic()){
            // Under WebLogic the LOB may arrive as the WebLogic wrapper rather than
            // oracle.sql.BLOB.
            if(obj instanceof OracleThinBlob){
                out = ((OracleThinBlob)obj).getBinaryOutputStream();
            }else{
                out = ((BLOB)obj).getBinaryOutputStream();
            }
        }else{
            out = ((BLOB)obj).getBinaryOutputStream();
        }

        InputStream ins = null;
        if (value instanceof InputStream) {
            ins = (InputStream) value;
        } else if (value instanceof byte[]) {
            ins = new ByteArrayInputStream((byte[]) value);
        } else {
            // Values that are neither a stream nor bytes are stored as the UTF-8 bytes of their
            // string form.
            ins = new ByteArrayInputStream(String.valueOf(value).getBytes("UTF8"));
        }


        byte[] buf = new byte[1024];
        int len = 0;
        try {

            while ((len = ins.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            out.flush();
           out.close();
            closeLob(obj);
        }
        return false;
    }

}
