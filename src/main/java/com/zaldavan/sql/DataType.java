/*
 * Maps database type names to java.sql.Types codes, plus the class's own ORACLECURSOR code, each
 * stored as an int array in a static map filled once at class load. getDataType upper-cases its
 * input and falls back to VARCHAR, whereas isValidDataType and getTypeArray look the name up
 * exactly as given.
 */
package com.zaldavan.sql;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

/**
 * DataType表示数据库的所有数据类型。
 * 
 * 为了保持与JDBC的兼容性，该类的类型值都参照java.sql.Types的定义。用户可以按照标准的方式进行使用。
 * 
 * @see java.sql.Types
 */
public class DataType {

    /**
     * Oracle用于获得结果集。
     */
    public static final int ORACLECURSOR = -10;

    /**
     * 存储数据库类型名和对应的数据类型的map
     */
    private static Map typeMap = new HashMap ();

    static {
        // Every entry is a one-element array, so getTypeArray returns a single code for every
        // known name.
        typeMap.put ("BIT", new int []{Types.BIT});
        typeMap.put ("TINYINT", new int []{Types.TINYINT});
        typeMap.put ("SMALLINT", new int []{Types.SMALLINT});
        typeMap.put ("INTEGER", new int []{Types.INTEGER});
        typeMap.put ("BIGINT", new int []{Types.BIGINT});
        typeMap.put ("FLOAT", new int []{Types.FLOAT});
        typeMap.put ("REAL", new int []{Types.REAL});
        typeMap.put ("DOUBLE", new int []{Types.DOUBLE});
        typeMap.put ("NUMERIC", new int []{Types.NUMERIC});
        typeMap.put ("DECIMAL", new int []{Types.DECIMAL});
        typeMap.put ("CHAR", new int []{Types.CHAR});
        typeMap.put ("VARCHAR", new int []{Types.VARCHAR});
        typeMap.put ("LONGVARCHAR", new int []{Types.LONGVARCHAR});
        typeMap.put ("DATE", new int []{Types.DATE});
        typeMap.put ("TIME", new int []{Types.TIME});
        typeMap.put ("TIMESTAMP", new int []{Types.TIMESTAMP});
        typeMap.put ("BINARY", new int []{Types.BINARY});
        typeMap.put ("VARBINARY", new int []{Types.VARBINARY});
        typeMap.put ("LONGVARBINARY", new int []{Types.LONGVARBINARY});
        typeMap.put ("BLOB", new int []{Types.BLOB});
        typeMap.put ("CLOB", new int []{Types.CLOB});
        typeMap.put ("BOOLEAN", new int []{Types.BOOLEAN});

        // This code comes from the class's own constant, not from java.sql.Types.
        typeMap.put ("ORACLECURSOR", new int []{ORACLECURSOR});

    }

    /**
     * 获得数据库类型名对应的数据类型。类型名不区分大小写。
     * 
     * @param typeName
     *            数据库类型名。
     * 
     * @return 当typeName参数为合法的数据库类型名时，返回相应类型数组的第一个元素，否则，将返回
     *         Types.VARCHAR。
     * 
     * @see DataType#isValidDataType(String)
     */
    public static int getDataType (String typeName) {
        if (typeName == null)
            return Types.VARCHAR;
        // Upper-casing makes lookups case-insensitive: "integer" gives Types.INTEGER, while an
        // unknown name such as "TEXT" gives Types.VARCHAR, as null does.
        typeName = typeName.toUpperCase ();

        int[] type = (int []) typeMap.get (typeName);
        if (type == null)
            return Types.VARCHAR;
        return type [0];
    }

    /**
     * 判断某个数据库的类型名是否是合法的类型。类型名须为大写。合法的类型：
     * <li>BIT</li>
     * <li>TINYINT</li>
     * <li>SMALLINT</li>
     * <li>INTEGER</li>
     * <li>BIGINT</li>
     * <li>FLOAT</li>
     * <li>REAL</li>
     * <li>DOUBLE</li>
     * <li>NUMERIC</li>
     * <li>DECIMAL</li>
     * <li>CHAR</li>
     * <li>VARCHAR</li>
     * <li>LONGVARCHAR</li>
     * <li>DATE</li>
     * <li>TIME</li>
     * <li>TIMESTAMP</li>
     * <li>BINARY</li>
     * <li>VARBINARY</li>
     * <li>LONGVARBINARY</li>
     * <li>BLOB</li>
     * <li>CLOB</li>
     * <li>BOOLEAN</li>
     * <li>ORACLECURSOR</li>
     * 
     * @param typeName
     *            数据库类型字符串
     * 
     * @return 当类型为合法字符时返回true，否则返回false。
     * 
     * @see DataType#getDataType(String)
     */
    public static boolean isValidDataType (String typeName) {
        // No upper-casing here, so "integer" is not valid even though getDataType("integer")
        // resolves it; HashMap accepts a null key, which gives false.
        return typeMap.containsKey (typeName);
    }

    /**
     * 获得数据库操作类型名对应的可操作数据类型表达式的数组。返回的数组中：
     * <li>第一个表达式为根据该类型进行操作时需要的类型。</li>
     * <li>如果有第二个表达式，则为该类型在数据库中实际保存的类型。</li>
     * <p>
     * 当一个类型对应一个操作类型时，返回的数组只有一个元素。 当一个类型对应多个操作类型时，返回的数据有多于一个的元素。
     * 
     * @param typeName
     *            数据库类型名。
     * 
     * @return 当typeName不为合法的类型名时，返回null,否则返回类型数组。
     * 
     * @see DataType#isValidDataType(String)
     */
    public static int [] getTypeArray (String typeName) {
        // Returns the stored array itself, without copying, so writing into it changes later
        // lookups; unknown or lower-case names give null.
        return (int []) typeMap.get (typeName);
    }
}
