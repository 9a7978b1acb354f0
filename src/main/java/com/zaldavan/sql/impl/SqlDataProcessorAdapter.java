/*
 * Each method receives a value as read from the driver plus the caller's isNull flag, which
 * matters most for the primitive methods, where a SQL NULL still arrives as 0 and only the flag
 * tells it apart.
 */
package com.zaldavan.sql.impl;

import com.zaldavan.sql.SqlDataProcessor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * 默认的数据转换器：每个值原样返回，字段为SQL NULL时返回null；
 * Blob、Clob和二进制流全部读入内存，成为byte[]或String。
 */
public class SqlDataProcessorAdapter implements SqlDataProcessor {

	public byte[] processBlob(Blob originValue, String columnName, boolean isNull) throws SQLException, IOException {
		if (isNull || originValue == null)
			return null;
		// JDBC large-object positions start at 1, so this reads the whole Blob from its first
		// byte; its length is cast to int for the call.
		return originValue.getBytes(1, (int) originValue.length());
	}

	public String processClob(Clob originValue, String columnName, boolean isNull) throws SQLException, IOException {
		if (isNull || originValue == null)
			return null;
		// Same as processBlob, but the whole Clob comes back as one String.
		return originValue.getSubString(1, (int) originValue.length());
	}

	public Date processDate(Date originValue, String columnName, boolean isNull) throws SQLException {
		// Object values are checked only against the flag; a null value with the flag unset is
		// returned as null anyway.
		return isNull ? null : originValue;
	}

	public Double processDouble(double originValue, String columnName, boolean isNull) throws SQLException {
		// Boxes the primitive so a result row can hold it: 2.5 with isNull false gives Double 2.5,
		// and 0 with isNull true gives null.
		return isNull ? null : new Double(originValue);
	}

	public Float processFloat(float originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : new Float(originValue);
	}

	public Integer processInt(int originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : new Integer(originValue);
	}

	public Long processLong(long originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : new Long(originValue);
	}

	public Short processShort(short originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : new Short(originValue);
	}

	public String processString(String originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : originValue;
	}

	public Time processTime(Time originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : originValue;
	}

	public Timestamp processTimeStamp(Timestamp originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : originValue;
	}

	public byte[] processBytes(byte[] originValue, String columnName, boolean isNull) throws SQLException {
		return isNull ? null : originValue;
	}

	public byte[] processLongBytes(InputStream originValue, String columnName, boolean isNull) throws SQLException,
			IOException {
		if (isNull || originValue == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies in chunks of up to 4096 bytes until read returns no more bytes; the stream is
		// left open for the caller.
		for (int n; (n = originValue.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
