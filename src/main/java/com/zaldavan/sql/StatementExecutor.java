/*
 * Base for running one parameterized SQL statement over a JDBC connection. execute() first turns
 * the ParamSql plus ParameterList into a SQL string kept in assembledSqlString, then asks the
 * subclass to build a PreparedStatement and run it, closing the statement afterwards. Subclasses
 * can call prepareStatement to bind named values by position, converting each to the JDBC type
 * declared for it. Connection, SQL, parameters and session are set through the constructor or
 * setters before execute().
 */
package com.zaldavan.sql;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Vector;

/**
 * 名称: StatementExecutor
 * 功能: 执行PreparedStatement
 */
public abstract class StatementExecutor
{
	protected Session session; // session信息
	protected Connection connection; // 连接
	protected ParamSql paramSql; // 存放经过参数预编译的SQL语句
	protected ParameterList paramList; // 参数列表
	/**
	 * index and count default to 0 and -1; this class only stores and returns them, so their
	 * meaning lies with subclasses and callers.
	 */
	protected int index = 0;
	protected int count = -1;
	/**
	 * Refreshed by each execute() call before buildPreparedStatement and executePreparedStatement
	 * run, so both can read the assembled SQL text.
	 */
	protected String assembledSqlString = null;

	public StatementExecutor()
	{
	}

	public StatementExecutor(Connection connection, ParamSql paramSql, ParameterList paramList)
	{
		this.connection = connection;
		this.paramSql = paramSql;
		this.paramList = paramList;
	}

	// 执行statement
	public SqlResult execute() throws SQLException, IOException, FuncSqlException
	{
		SqlResult result = null;
		PreparedStatement ps = null;
		// Assembly runs outside the try, so if it throws no statement exists yet and nothing needs
		// closing.
		assembledSqlString = assembleSql(paramSql, paramList);
		try
		{
			ps = buildPreparedStatement();
			result = executePreparedStatement(ps);
		}
		finally
		{
			// ps stays null when buildPreparedStatement throws; the statement is closed even when
			// execution throws, and closing it also closes its result sets, so results must be
			// fully read inside executePreparedStatement.
			if (ps != null)
			{
				ps.close();
			}
		}
		return result;
	}

	// 组装SQL语句, 子类可按数据库改写
	protected String assembleSql(ParamSql sql, ParameterList params) throws FuncSqlException, IOException, SQLException
	{
		return sql.assembleSql(params);
	}

	protected abstract SqlResult executePreparedStatement(PreparedStatement ps) throws SQLException, FuncSqlException, IOException;
	protected abstract PreparedStatement buildPreparedStatement() throws FuncSqlException, IOException, SQLException;

	// PreparedStatement参数赋值只针对SQL的预编译语句
	protected void prepareStatement(PreparedStatement ps, ParamSql sql, ParameterList params) throws IOException, SQLException, FuncSqlException
	{
		// Binds the i-th entry of sql.getNormalParams() to placeholder i+1, so that list's order
		// must match the order of ? markers in the prepared SQL. Each value is looked up by name
		// in params; a missing or null value is bound as SQL NULL of the declared type, and one
		// name may fill several positions.
		Vector paramNames = sql.getNormalParams();
		for (int i = 0; i < paramNames.size(); i++)
		{
			ParamSql.NormalParam param = (ParamSql.NormalParam) paramNames.elementAt(i);
			int type = param.getType();
			String pName = param.getParamName();
			Object pValue = params.get(pName);
			if (pValue == null)
			{
				ps.setNull(i + 1, type);
				continue;
			}
			switch (type)
			{
				// Numbers are narrowed, not range-checked: Integer 300 becomes byte 44. Other
				// values are parsed from their string form, and parse failures are wrapped in
				// FuncSqlException naming the parameter.
				case Types.TINYINT :
				{
					byte _byte = 0;
					if (pValue instanceof Number)
					{
						_byte = ((Number) pValue).byteValue();
					}
					else
					{
						try
						{
							_byte = Byte.parseByte(String.valueOf(pValue));
						}
						catch (Throwable _t)
						{
							throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into byte [" + pName + "]", _t);
						}
					}
					ps.setByte(i + 1, _byte);
					break;
				}
				case Types.LONGVARCHAR :
				case Types.CLOB :
				{
					// Streams the string form as characters, passing its char count as the length,
					// e.g. "abc" gives 3.
					String valueString = String.valueOf(pValue);
					StringReader reader = new StringReader(valueString);
					ps.setCharacterStream(i + 1, reader, valueString.length());
					break;
				}
				// A byte[] is bound as is; anything else is bound as the UTF-8 bytes of its string
				// form, so "é" becomes two bytes.
				case Types.VARBINARY :
				{
					byte[] bytes = null;
					if (pValue instanceof byte[])
					{
						bytes = (byte[]) pValue;
					}
					else
					{
						bytes = (String.valueOf(pValue)).getBytes("UTF8");
					}
					ps.setBytes(i + 1, bytes);
					break;
				}
				case Types.LONGVARBINARY :
				case Types.BLOB :
				{
					InputStream ins = null;
					if (pValue instanceof InputStream)
					{
						ins = (InputStream) pValue;
					}
					else if (pValue instanceof byte[])
					{
						ins = new ByteArrayInputStream((byte[]) pValue);
					}
					else
					{
						ins = new ByteArrayInputStream((String.valueOf(pValue)).getBytes("UTF8"));
					}
					// No length is given, so the driver reads the stream to its end; available() may
					// tell less than a caller's stream holds. A caller's InputStream is not closed here.
					ps.setBinaryStream(i + 1, ins);
					break;
				}
				case Types.BINARY :
				{
					byte[] bytes = null;
					if (pValue instanceof byte[])
					{
						bytes = (byte[]) pValue;
					}
					else
					{
						bytes = (String.valueOf(pValue)).getBytes("UTF8");
					}
					ps.setBytes(i + 1, bytes);
					break;
				}
				// A non-null value declared as NULL is bound as SQL NULL.
				case Types.NULL :
					ps.setNull(i + 1, type);
					break;
				// Going through String.valueOf keeps decimal text exact: Double 0.1 gives "0.1"
				// and so BigDecimal 0.1, rather than the long binary expansion new
				// BigDecimal(double) would give.
				case Types.DECIMAL :
				case Types.NUMERIC :
				{
					BigDecimal dec = null;
					try
					{
						dec = new BigDecimal(String.valueOf(pValue));
					}
					catch (Throwable _t)
					{
						throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into DECIMAL [" + pName + "]", _t);
					}
					ps.setBigDecimal(i + 1, dec);
					break;
				}
				case Types.BIGINT :
				{
					long _long = 0;
					if (pValue instanceof Number)
					{
						_long = ((Number) pValue).longValue();
					}
					else
					{
						try
						{
							_long = Long.parseLong(String.valueOf(pValue));
						}
						catch (Throwable _t)
						{
							throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into long [" + pName + "]", _t);
						}
					}
					ps.setLong(i + 1, _long);
					break;
				}
				case Types.INTEGER :
				{
					// A Number is truncated (Double 12.9 becomes 12) and may wrap if out of int
					// range; a string such as "12.5" fails parseInt and raises FuncSqlException.
					int _int = 0;
					if (pValue instanceof Number)
					{
						_int = ((Number) pValue).intValue();
					}
					else
					{
						try
						{
							_int = Integer.parseInt(String.valueOf(pValue));
						}
						catch (Throwable _t)
						{
							throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into int [" + pName + "]", _t);
						}
					}
					ps.setInt(i + 1, _int);
					break;
				}
				case Types.SMALLINT :
				{
					short _short = 0;
					if (pValue instanceof Number)
					{
						_short = ((Number) pValue).shortValue();
					}
					else
					{
						try
						{
							_short = Short.parseShort(String.valueOf(pValue));
						}
						catch (Throwable _t)
						{
							throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "] , can't convert it into short [" + pName + "]", _t);
						}
					}
					ps.setShort(i + 1, _short);
					break;
				}
				// JDBC FLOAT is double precision, so it is bound as a double.
				case Types.FLOAT :
				{
					double _float = 0.0;
					if (pValue instanceof Number)
					{
						_float = ((Number) pValue).doubleValue();
					}
					else
					{
						try
						{
							_float = Double.parseDouble(String.valueOf(pValue));
						}
						catch (Throwable _t)
						{
							throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into float [" + pName + "]", _t);
						}
					}
					ps.setDouble(i + 1, _float);
					break;
				}
				case Types.REAL :
				case Types.DOUBLE :
				{
					// REAL and DOUBLE get the same double binding as FLOAT; a string such as "abc"
					// fails parseDouble and raises FuncSqlException.
					double _double = 0.0;
					if (pValue instanceof Number)
					{
						_double = ((Number) pValue).doubleValue();
					}
					else
					{
						try
						{
							_double = Double.parseDouble(String.valueOf(pValue));
						}
						catch (Throwable _t)
						{
							throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into double [" + pName + "]", _t);
						}
					}
					ps.setDouble(i + 1, _double);
					break;
				}
				case Types.DATE :
				{
					// Only java.util.Date (including its java.sql subclasses) and Calendar are
					// accepted, converted through epoch milliseconds; a date given as text is
					// rejected with FuncSqlException rather than parsed.
					Date theDate = null;

					if (pValue instanceof java.util.Date)
					{
						theDate = new Date(((java.util.Date) pValue).getTime());
					}
					else if (pValue instanceof Calendar)
					{
						theDate = new Date(((Calendar) pValue).getTime().getTime());
					}
					else
					{
						throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into Date [" + pName + "]");
					}
					ps.setDate(i + 1, theDate);
					break;
				}
				case Types.TIME :
				{
					Time theTime = null;

					if (pValue instanceof java.util.Date)
					{
						theTime = new Time(((java.util.Date) pValue).getTime());
					}
					else if (pValue instanceof Calendar)
					{
						theTime = new Time(((Calendar) pValue).getTime().getTime());
					}
					else
					{
						throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into Time [" + pName + "]");
					}
					ps.setTime(i + 1, theTime);
					break;
				}
				case Types.TIMESTAMP :
				{
					Timestamp theTimestamp = null;

					// Same rule as DATE and TIME; converting through milliseconds drops any
					// sub-millisecond nanoseconds of a java.sql.Timestamp value.
					if (pValue instanceof java.util.Date)
					{
						theTimestamp = new Timestamp(((java.util.Date) pValue).getTime());
					}
					else if (pValue instanceof Calendar)
					{
						theTimestamp = new Timestamp(((Calendar) pValue).getTime().getTime());
					}
					else
					{
						throw new FuncSqlException("Unsupport Parameter Type [" + pValue.getClass().getName() + "] value [" + pValue + "], can't convert it into Timestamp [" + pName + "]");
					}
					ps.setTimestamp(i + 1, theTimestamp);
					break;
				}
				// OTHER and every type not listed, such as VARCHAR or CHAR, are bound as the
				// value's string form.
				case Types.OTHER :
				default :
				{
					ps.setString(i + 1, String.valueOf(pValue));
					break;
				}

			}
		}
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public Connection getConnection()
	{
		return connection;
	}

	public void setConnection(Connection connection)
	{
		this.connection = connection;
	}

	public ParameterList getParamList()
	{
		return paramList;
	}

	public void setParamList(ParameterList paramList)
	{
		this.paramList = paramList;
	}

	public ParamSql getParamSql()
	{
		return paramSql;
	}
	public void setParamSql(ParamSql paramSql)
	{
		this.paramSql = paramSql;
	}

	public int getCount()
	{
		return count;
	}
	public int getIndex()
	{
		return index;
	}
	public Session getSession()
	{
		return session;
	}

	public void setSession(Session session)
	{
		this.session = session;
	}
}
