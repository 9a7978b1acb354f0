package com.zaldavan.sql.util;

import com.zaldavan.sql.SQLError;

import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Sql Utillity<br>
 * <br>
 * SQL util class. It includes some static util method.
 *
 */
public class SqlUtillity {

    /**
     * get long value
     */
    public static Object valueOf(long v) {
        // Numbers are passed on as their decimal String form, not as boxed values.
        return String.valueOf(v);
    }

    /**
     * get double value
     */
    public static Object valueOf(double v) {
        return String.valueOf(v);
    }

    /**
     * get integer value
     */
    public static Object valueOf(int v) {
        return String.valueOf(v);
    }

    /**
     * get short value
     */
    public static Object valueOf(short v) {
        return String.valueOf(v);
    }

    /**
     * get byte value
     */
    public static Object valueOf(byte v) {
        return String.valueOf(v);
    }

    /**
     * get float value
     */
    public static Object valueOf(float v) {
        return String.valueOf(v);
    }

    /**
     * get boolean value
     */
    public static Object valueOf(boolean v) {
        // Booleans become "1" or "0" rather than "true" or "false".
        return v ? "1" : "0";
    }

    /**
     * get object value
     */
    public static Object valueOf(Object v) {
        return v;
    }


    /**
   * 获得表示两位数字的字符串。不足两位前面补 0
   * @param i 需要转化的整数
   * @return String, 前面补 0字符串
   */
    public static String numberValue(int i) {
        // Only 0 to 9 gets the leading zero: 5 gives "05" and 12 gives "12".
        return "" + (i < 10 ? "0" : "") + i;
    }


    /**
     * 关闭ResultSet ,并且进行异常处理
     * 
     * @param result
     *            ResultSet (可为 null)
     * @param throwException
     *            是否抛出异常.
     */
    public static void closeResultSet(ResultSet result, boolean throwException) {
        if (result != null) {
            try {
                // With throwException false, a close failure is silently dropped. With true, it is
                // rethrown as SQLError, which needs no throws clause here.
                result.close();
            } catch (SQLException e) {
                if (throwException)
                    throw new SQLError("Error when close a ResultSet.", e);
            }
        }
    }

    /**
     * 关闭Statement ,并且进行异常处理
     * 
     * @param statement
     *            Statement (可为 null)
     * @param throwException
     *            是否抛出异常.
     */
    public static void closeStatement(Statement statement, boolean throwException) {
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                if (throwException)
                    throw new SQLError("Error when close a Statement.", e);
            }
        }
    }

    /**
     * 关闭Connection ,并且进行异常处理
     * 
     * @param conn
     *            Connection (可为 null)
     * @param throwException
     *            是否抛出异常.
     */
    public static void closeConnection(Connection conn, boolean throwException) {
        // This closes the connection itself. A pooled connection taken from GeneralDB goes back
        // through releaseDBConnection instead.
        if (conn != null) {
            try {
                conn.close();
            } catch (SQLException e) {
                if (throwException)
                    throw new SQLError("Error when close a Connection.", e);
            }
        }
    }

    /**
     * 从结果集中获得字段信息
     */
    public static String getResultSetMetaInfo(ResultSetMetaData meta) {
        StringBuffer sb = new StringBuffer();
        sb.append("-----------ResultSet Info---------------\n");
        try {
            // JDBC 列序号从 1 开始
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String columnName = meta.getColumnName(i); 
                sb.append(i + "\t").append(columnName).append("\t").append(
                        meta.getColumnTypeName(i)).append("\n");
            }
        } catch (SQLException e) {
            // On error, the text built so far is returned, so the output may list only some
            // columns.
            e.printStackTrace();
        }
        return sb.toString();
    }
    /**
     * 从参数集中获得字段信息
     */
    public static String getParameterMetaInfo(ParameterMetaData meta) {
        StringBuffer sb = new StringBuffer();
        sb.append("-----------Parameter Info---------------\n");
        try {
            // JDBC 参数序号从 1 开始
            for (int i = 1; i <= meta.getParameterCount(); i++) {
                // Parameter metadata gives no names, so only the type name is listed per index.
                String typeName = meta.getParameterTypeName(i); 
                sb.append(i + "\t").append(typeName).append("\t").append(
                        "\n");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }




}
