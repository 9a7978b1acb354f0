/*
 * Copies rows of a JDBC ResultSet into an in-memory DefaultSqlResult, keeping only the window that
 * starts at row index and spans count rows, and records the total row count. getSqlResult picks
 * one of two readers. The forward-only reader walks every row and skips those outside the window,
 * while the scrollable reader jumps with last and absolute. Both convert each column by its JDBC
 * type and pass large-object and unlisted types through the SqlDataProcessor, which falls back to
 * GeneralDB.DEFAULT_PROCESSOR when none is given.
 */
package com.zaldavan.sql;

import com.zaldavan.sql.impl.DefaultSqlResult;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * SqlResult 简单工厂
 */
public class SqlResultFactory {
	/**
	 * 获取数据库结果集SqlResult
	 * 
	 * @param v -ResultSet 数据库结果集
	 * @param index -开始取结果集的行号
	 * @param count -取得行数
	 * @param processor -数据转换器
	 * @return SqlResult
	 * @throws SQLException
	 * @throws IOException
	 */
	public static SqlResult getSqlResult(ResultSet v, int index, int count, SqlDataProcessor processor) throws SQLException, IOException{
		// The cursor type decides the strategy, because last and absolute can only be used on
		// scrollable result sets.
		if (v.getType() == ResultSet.TYPE_FORWARD_ONLY){
			return getSqlResultForwardOnly(v,index,count,processor);
		} else {
			return getSqlResultScrollable(v,index,count,processor);
		}
	}
	
	public static SqlResult getSqlResultForwardOnly(ResultSet v, int index, int count, SqlDataProcessor processor) throws SQLException, IOException{
		SqlDataProcessor p = GeneralDB.DEFAULT_PROCESSOR;
		if (processor != null)
			p = processor;
	
		// A negative index is treated as 0, and index counts rows from 0 here.
		if (index < 0) index = 0;
	
		int i = 0, j = 0;
		int colCount = 0;
		String[] colName = null;
		ArrayList rows = new ArrayList();
		Object[] row = null;
		int totalCount = 0;
	
		ResultSetMetaData meta;
		meta = v.getMetaData();
		colCount = meta.getColumnCount();
		colName = new String[colCount];
		for (j = 0; j < colCount; j++)
			colName[j] = meta.getColumnLabel(j + 1);
	        
		// Every row is read, even past the window, so totalCount ends as the full row count. For
		// example, with index 2 and count 3 over 10 rows, rows 2 to 4 are kept and totalCount is
		// 10.
		for (i = 0; v.next(); i++)
		{
			totalCount++;
			
			if (i < index)
				continue;
	
			// A negative count keeps every row from index onward, while a count of 0 keeps none.
			if (count >= 0 && i >= index + count){
				continue;
			}
			
			row = new Object[colCount];
			rows.add(row);
			// JDBC columns are 1-based, so idx runs one ahead of the array slot j.
			int idx = 1;
			for (j = 0; j < colCount; j++)
			{
				switch (meta.getColumnType(idx))
				{
					// Numeric types are stored as whatever object the driver returns from
					// getObject.
					case Types.NUMERIC :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.DECIMAL :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.INTEGER :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.SMALLINT :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.REAL :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.FLOAT	:
					case Types.DOUBLE :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.TIMESTAMP :
						{
							row[j] = v.getTimestamp(idx);
							break;
						}
					// DATE columns are read with getTimestamp, so they come back as Timestamp
					// objects rather than java.sql.Date.
					case Types.DATE :
						{
							row[j] = v.getTimestamp(idx);
							break;
						}
					case Types.TIME :
						{
							row[j] = v.getTime(idx);
							break;
						}
					case Types.TINYINT :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.BIGINT :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.CLOB :
						{
							// wasNull is called right after this column's read, so it tells the
							// processor whether this value was SQL NULL.
							row[j] = p.processClob(v.getClob(idx), colName[j], v.wasNull());
							break;
						}
					case Types.BLOB :
						{
							row[j] = p.processBlob(v.getBlob(idx), colName[j], v.wasNull());
							break;
						}
					case Types.LONGVARBINARY :
						{
							// LONGVARBINARY values are handed over as a binary stream, which the
							// processor reads.
							row[j] = p.processLongBytes(v.getBinaryStream(idx), colName[j], v.wasNull());
							break;
						}
					case Types.BINARY :
					case Types.VARBINARY :
						{
							// BINARY and VARBINARY bytes are stored directly, without going
							// through the processor.
							row[j] = v.getBytes(idx);
							break;
						}
					case Types.NULL :
						{
							row[j] = null;
							break;
						}
					default :
						{
							// Any type not listed above, such as CHAR or VARCHAR, is read as a
							// string and passed to processString.
							row[j] = p.processString(v.getString(idx), colName[j], v.wasNull());
							break;
						}
				}
				idx++;
			}
		}

		// rows.size() is the number of rows kept, while totalCount is the number of all rows read.
		return new DefaultSqlResult(rows,colName, rows.size(), colCount, totalCount);
	}

	/**
	 * 从可滚动的数据库结果集中获取 SqlResult
	 * @param v -ResultSet 数据库结果集
	 * @param index -开始取结果集的行号
	 * @param count -取得行数
	 * @param processor -数据转换器
	 * @return SqlResult
	 * @throws SQLException
	 * @throws IOException
	 */
	public static SqlResult getSqlResultScrollable(ResultSet v, int index, int count, SqlDataProcessor processor) throws SQLException, IOException{
		SqlDataProcessor p = GeneralDB.DEFAULT_PROCESSOR;
		if (processor != null)
			p = processor;
	
		if (index < 0) index = 0;
	
		int i = 0, j = 0;
		int colCount = 0;
		String[] colName = null;
		ArrayList rows = new ArrayList();
		Object[] row = null;
		int totalCount = 0;
	
		ResultSetMetaData meta;
		meta = v.getMetaData();
		colCount = meta.getColumnCount();
		colName = new String[colCount];
		for (j = 0; j < colCount; j++)
			colName[j] = meta.getColumnLabel(j + 1);
	        
		if (index > 0)
		{
			//the next statement should support scroll cursor, otherwise it will be time consuming.
			v.last();
			totalCount = v.getRow();
			// If the set has no more than index rows, nothing falls in the window, and an empty
			// result carrying the real total is returned.
			if (totalCount <= index){
				return new DefaultSqlResult(rows,colName, rows.size(), colCount, totalCount);
			}
			// absolute counts from 1, so it lands on row number index and the following next reads
			// the row numbered index from 0. For example, with index 2, absolute(2) sits on the
			// second row and next reads the third.
			v.absolute(index);
		}  
		
		// A count of 0 or below reads to the end, unlike the forward-only reader, where 0 keeps no
		// rows.
		for (i = 0; v.next() && (count <= 0 || i < count); i++)
		{
			row = new Object[colCount];
			rows.add(row);
			int idx = 1;
			for (j = 0; j < colCount; j++)
			{
				switch (meta.getColumnType(idx))
				{
					case Types.NUMERIC :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.DECIMAL :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.INTEGER :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.SMALLINT :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.REAL :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.FLOAT	:
					case Types.DOUBLE :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.TIMESTAMP :
						{
							row[j] = v.getTimestamp(idx);
							break;
						}
					case Types.DATE :
						{
							row[j] = v.getTimestamp(idx);
							break;
						}
					case Types.TIME :
						{
							row[j] = v.getTime(idx);
							break;
						}
					case Types.TINYINT :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.BIGINT :
						{
							row[j] = v.getObject(idx);
							break;
						}
					case Types.CLOB :
						{
							row[j] = p.processClob(v.getClob(idx), colName[j], v.wasNull());
							break;
						}
					case Types.BLOB :
						{
							row[j] = p.processBlob(v.getBlob(idx), colName[j], v.wasNull());
							break;
						}
					case Types.LONGVARBINARY :
						{
							row[j] = p.processLongBytes(v.getBinaryStream(idx), colName[j], v.wasNull());
							break;
						}
					case Types.BINARY :
					case Types.VARBINARY :
						{
							row[j] = v.getBytes(idx);
							break;
						}
					case Types.NULL :
						{
							row[j] = null;
							break;
						}
					default :
						{
							row[j] = p.processString(v.getString(idx), colName[j], v.wasNull());
							break;
						}
				}
				idx++;
			}
		}

		// With a positive count, or when reading started at the first row, the total comes from
		// moving to the last row, which needs a scrollable cursor.
		if (count > 0 || index == 0){
		  //not support result set is ResultSet.TYPE_FORWARD_ONLY	  
		  v.last();
		  totalCount = v.getRow();
		} 

		// When index is above 0 and count is 0 or below, totalCount still holds the value read by
		// last before the jump.
		return new DefaultSqlResult(rows,colName, rows.size(), colCount, totalCount);
	}

	/**
	 * Same windowing as the scrollable reader, but with typed getters boxed by hand: INTEGER
	 * becomes Integer, FLOAT becomes Float, REAL becomes Double, and NUMERIC and DECIMAL become
	 * BigDecimal.
	 */
	private static SqlResult getSqlResult0(ResultSet v, int index, int count, SqlDataProcessor processor) throws SQLException{
		SqlDataProcessor p = GeneralDB.DEFAULT_PROCESSOR;
		if (processor != null)
			p = processor;
	
		if (index < 0) index = 0;
	
		int i = 0, j = 0;
		int colCount = 0;
		String[] colName = null;
		ArrayList rows = new ArrayList();
		Object[] row = null;
		int totalCount = 0;
	
		try
		{
			ResultSetMetaData meta;
			meta = v.getMetaData();
			colCount = meta.getColumnCount();
			colName = new String[colCount];
			for (j = 0; j < colCount; j++)
				colName[j] = meta.getColumnLabel(j + 1);
	
			if (index > 0)
			{
				//the next statement should support scroll cursor, otherwise it will be time consuming.
				v.last();
				totalCount = v.getRow();
				if (totalCount <= index){
					return new DefaultSqlResult(rows,colName, rows.size(), colCount, totalCount);
				}
				v.absolute(index);
			}  
			
			for (i = 0; v.next() && (count <= 0 || i < count); i++)
			{
				row = new Object[colCount];
				rows.add(row);
				for (j = 0; j < colCount; j++)
				{
					switch (meta.getColumnType(j + 1))
					{
						case Types.NUMERIC :
							{
								row[j] = v.getBigDecimal(j + 1);
								break;
							}
						case Types.DECIMAL :
							{
								row[j] = v.getBigDecimal(j + 1);
								break;
							}
						case Types.INTEGER :
							{
								row[j] = new Integer(v.getInt(j + 1));
								break;
							}
						case Types.SMALLINT :
							{
								row[j] = new Short(v.getShort(j + 1));
								break;
							}
						case Types.FLOAT :
							{
								row[j] = new Float(v.getFloat(j + 1));
								break;
							}
						case Types.REAL	:
							 {
								row[j] = new Double(v.getDouble(j + 1));
								break;
							}
						case Types.DOUBLE :
							{
								row[j] = new Double(v.getDouble(j + 1));
								break;
							}
						case Types.TIMESTAMP :
							{
								row[j] = v.getTimestamp(j + 1);
								break;
							}
						case Types.DATE :
							{
								row[j] = v.getTimestamp(j + 1);
								break;
							}
						case Types.TIME :
							{
								row[j] = v.getTime(j + 1);
								break;
							}
						case Types.TINYINT :
							{
								row[j] = new Byte(v.getByte(j + 1));
								break;
							}
						case Types.BIGINT :
							{
								row[j] = new Long(v.getLong(j + 1));
								break;
							}
						case Types.CLOB :
							{
								row[j] = p.processClob(v.getClob(j + 1), colName[j], v.wasNull());
								break;
							}
						case Types.BLOB :
							{
								row[j] = p.processBlob(v.getBlob(j + 1), colName[j], v.wasNull());
								break;
							}
						case Types.LONGVARBINARY :
							{
								row[j] = p.processLongBytes(v.getBinaryStream(j + 1), colName[j], v.wasNull());
								break;
							}
						case Types.BINARY :
						case Types.VARBINARY :
							{
								row[j] = v.getBytes(j + 1);
								break;
							}
						case Types.NULL :
							{
								row[j] = null;
								break;
							}
						default :
							{
								row[j] = p.processString(v.getString(j + 1), colName[j], v.wasNull());
								break;
							}
					}
				}
			}
	
		// The total is read by moving to the last row only when reading began at the first row;
		// otherwise it came from the jump before the loop.
		if (index <= 0){
		  //not support result set is ResultSet.TYPE_FORWARD_ONLY	  
		  v.last();
		  totalCount = v.getRow();
		} 
	
		}
		catch (SQLException sqle)
		{
			throw sqle;
		}
		catch (Throwable t)
		{
			// Non-SQL failures, such as an IOException from the processor, are printed and
			// rethrown as an SQLException that carries only their message.
			t.printStackTrace();
			throw new SQLException("Unknown Exception --> [" + t.getMessage() + "]");
		}
	
		return new DefaultSqlResult(rows,colName, rows.size(), colCount, totalCount);
	}
}
