package com.zaldavan.sql;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 数据转换接口，用于读取数据库字段时转换该字段的值.
 */
public interface SqlDataProcessor {

	/**
	 * 转换当前字段值(Blob)
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return byte[]
	 */
	public byte[] processBlob(Blob originValue, String columnName, boolean isNull) throws SQLException, IOException;

	/**
	 * 转换当前字段值(Clob)
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return String
	 */
	public String processClob(Clob originValue, String columnName, boolean isNull) throws SQLException, IOException;

	/**
	 * 转换当前字段值为java.sql.Date
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Date
	 */
	public Date processDate(Date originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Double
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Double
	 */
	public Double processDouble(double originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Float
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Float
	 */
	public Float processFloat(float originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Integer
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Integer
	 */
	public Integer processInt(int originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Long
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Long
	 */
	public Long processLong(long originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Short
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Short
	 */
	public Short processShort(short originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为String
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return String
	 */
	public String processString(String originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Time
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Time
	 */
	public Time processTime(Time originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为Timestamp
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return Timestamp
	 */
	public Timestamp processTimeStamp(Timestamp originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值为byte[]
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return byte[]
	 */
	public byte[] processBytes(byte[] originValue, String columnName, boolean isNull) throws SQLException;

	/**
	 * 转换当前字段值(长二进制流)为byte[]
	 * @param originValue 原始值
	 * @param columnName 列名
	 * @param isNull 是否为空
	 * @return byte[]
	 */
	public byte[] processLongBytes(InputStream originValue, String columnName, boolean isNull) throws SQLException, IOException;
}
