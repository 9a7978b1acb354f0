package com.zaldavan.sql;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.util.MessageManager;
import com.zaldavan.sql.util.StringHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Map;

/**
 * SQL session
 */
public class Session
{
	/** the current connection */
	private Connection connection = null;

	/** logger */
	private Logger log = null;

	/** the owner of this object */
	private GeneralDB owner;

	/** transaction has been started? */
	private boolean transactionStarted;

	private boolean isClosed = false;

	static final String BEAN = "__BEAN__";

	private static long sessionCount = 1;

	private long sessionId = -1;

	public synchronized long getSessionId()
	{
		// -1 means no id has been assigned yet. Ids are handed out from 1 on first request and
		// then stay fixed for this session. The counter is shared by all sessions, so it is
		// guarded by the class.
		if (sessionId == -1)
		{
			synchronized (Session.class)
			{
				sessionId = sessionCount++;
			}
		}
		return sessionId;
	}

	protected Session(GeneralDB owner)
	{
		this.owner = owner;
		log = Logger.getLogger(owner.getName() + ".gdb");
	}

	/**
	 * access the database on this session, get the whole result back
	 * @param sql     	the sql to be executed
	 * @param param 	the requisite parameters of the sql
	 */
	public SqlResult accessDatabase(ParamSql sql, Map param) throws SQLException, IOException,
			FuncSqlException
	{
		return accessDatabase(sql, param, 0, -1);
	}

	/**
	 * access the database on this session
	 * @param sql     	the sql to be executed
	 * @param param 	the requisite parameters of the sql
	 * @param index 	start row
	 * @param count	how many rows start from index to be fetched
	 */
	public SqlResult accessDatabase(ParamSql sql, Map param, int index, int count) throws SQLException,
			IOException, FuncSqlException
	{
		// After close(), every call fails here before a connection is taken.
		if (isClosed)
		{
			throw new SQLException(MessageManager.getMessage("GeneralDB.Error.SessionIsClosed"));
		}

		ParameterList paramWrapper = new ParameterList(param);
		SqlResult result = null;
		Connection connection = null;
		//for log
		int logLevel = owner.getLogLevel();
		long startTime = 0;
		long sessionId = this.getSessionId();
		ConnectionPool pool = ConnectionPoolFactory.getConnectionPool(owner.getName());

		// The SQL level turns on debug logging for each call: the start, the assembled SQL with its
		// parameters, and the elapsed time at the end.
		if (logLevel == LoggerLevel.LOG_SQL)
		{
			//session starting!
			log.debug(MessageManager.getMessage("GeneralDB.Debug.StartSession",
					new Object[] { sessionId + "", pool.toString() }));

			// The SQL for the log is assembled on a separate ParamSql built from sql, not on the
			// sql object the executor receives.
			ParamSql tempSql = new ParamSql(sql);
			String sqlString = tempSql.assembleSql(paramWrapper);
			log.debug(MessageManager.getMessage("GeneralDB.Debug.SessionExecuteSQL", new Object[] {
					sessionId + "", StringHelper.replaceString(sqlString, "\n", "\r\n"),
					ParameterList.paramList(paramWrapper) }));
			startTime = System.currentTimeMillis();
		}

		try
		{
			// get the next connection from the list
			connection = getConnection();

			StatementExecutor executor = StatementExecutorFactory.getStatementExecutor(
					this, sql);
			executor.setConnection(connection);
			executor.setParamList(paramWrapper);
			executor.setParamSql(sql);
			executor.setIndex(index);
			executor.setCount(count);

			//Implement the execution and get the result
			result = executor.execute();
		}
		catch (Throwable t)
		{
			log.error(MessageManager.getMessage("GeneralDB.Error.FailedExecuteSQL", new Object[] {
					sessionId + "", StringHelper.replaceString(sql.assembleSql(paramWrapper), "\n",
							"\r\n"), ParameterList.paramList(paramWrapper)}));
			log.error(t);
			// throwException never returns normally, so a failed call never reaches the return of
			// a null result below.
			throwException(t);
		}
		finally
		{
			// Inside a started transaction the connection is kept for commitTransaction or
			// rollbackTransaction, which release it. Otherwise it is released after every call. An
			// exception thrown here replaces any exception from the try block.
			if (!owner.isTransactionSupport() || !transactionStarted)
			{
				try
				{
					releaseConnection();
				}
				catch (Throwable t)
				{
					log.error("Error when release connection:");
					log.error(t);
					throwException(t);
				}
			}
			//clear the parameter list to release the resource
			paramWrapper.clear();
		}

		if (logLevel == LoggerLevel.LOG_SQL)
		{
			//End
			log.debug(MessageManager.getMessage("GeneralDB.Debug.SessionCompleted",
					new Object[] { sessionId + "", (System.currentTimeMillis() - startTime) + "",
							pool.toString() }));
		}

		return result;
	}

	/**
	 * SQLException, IOException and FuncSqlException are rethrown unchanged. Anything else becomes
	 * an unchecked SQLError that keeps the original as its cause.
	 */
	private void throwException(Throwable t) throws SQLException, IOException
	{
		if (t instanceof SQLException)
			throw (SQLException)t;
		else if (t instanceof java.io.IOException)
			throw (java.io.IOException)t;
		else if (t instanceof FuncSqlException)
			throw (FuncSqlException)t;
		else
		{
			SQLError e = new SQLError("Unknow exception --> " + t.getClass().getName() + ": "
					+ t.getMessage(), t);
			throw e;
		}
	}

	private void releaseConnection() throws SQLException
	{
		// Only the field is released, and a closed connection is skipped. The field is cleared,
		// so the next getConnection fetches a fresh connection from the pool.
		if (connection != null && !connection.isClosed())
		{
			//release connection
			owner.releaseDBConnection(this.connection);
		}
		connection = null;
	}

	private Connection getConnection() throws SQLException
	{
		// The held connection is reused while it is open, so every call within a transaction
		// shares it.
		if (connection == null || connection.isClosed())
			connection = owner.getDBConnection();
		return connection;
	}

	/**
	 * access the database on this session, get the whole result back
	 * @param sql     	the sql to be executed
	 * @param bean 	the bean holding the parameters of the sql
	 */
	public SqlResult accessDatabase(ParamSql sql, Object bean) throws SQLException, IOException,
			FuncSqlException
	{
		return accessDatabase(sql, bean, 0, -1);
	}

	/**
	 * access the database on this session
	 * @param sql     	the sql to be executed
	 * @param bean 	the bean holding the parameters of the sql
	 * @param index 	start row
	 * @param count	how many rows start from index to be fetched
	 */
	public SqlResult accessDatabase(ParamSql sql, Object bean, int index, int count) throws SQLException,
			IOException, FuncSqlException
	{
		// The bean is passed under Session.BEAN, and ParameterList expands its properties into
		// column entries.
		Hashtable params = new Hashtable();
		params.put(Session.BEAN, bean);
		return accessDatabase(sql, params, index, count);
	}

	/**
	 * access the database on this session -- Simple Sql
	 * @param sqlString     	the sql to be executed
	 * @return SqlResult
	 */
	public SqlResult accessDatabase(String sqlString) throws FuncSqlException, SQLException,
			IOException
	{
		return accessDatabase(new ParamSql(sqlString), new Hashtable(), 0, -1);
	}

	/**
	 * access the database on this session -- Simple Sql
	 * @param sqlString     	the sql to be executed
	 * @param fetchSize -- the HINT of FetchSize
	 * @return SqlResult
	 */
	public SqlResult accessDatabase(String sqlString, int fetchSize) throws FuncSqlException, SQLException, IOException
	{
		ParamSql sql = new ParamSql(sqlString);
		sql.setFetchSize(fetchSize);
		return accessDatabase(sql, new Hashtable(), 0, -1);
	}

	/**
	 * access the database on this session
	 * @param funcname the function name
	 * @param param 	the requisite parameters of the sql
	 */
	public SqlResult accessDatabase(String funcname, Map param) throws IOException, SQLException,
			FuncSqlException
	{
		return accessDatabase(funcname, param, 0, -1);
	}

	/**
	 * access the database on this session
	 * @param functionSqlName the function name
	 * @param param 	the requisite parameters of the sql
	 * @param index 	start row
	 * @param count	how many rows start from index to be fetched
	 */
	public SqlResult accessDatabase(String functionSqlName, Map param, int index, int count)
			throws IOException, SQLException, FuncSqlException
	{
		// A negative start row is clamped to 0. count is passed on unchanged, so -1 still means
		// all rows.
		if (index < 0)
			index = 0;
		// get the SQL statement for the function name
		ParamSql sql = getParamSql(functionSqlName);

		if (sql == null)
			throw new FuncSqlException(
					"GeneralDB.accessDatabase() Error=Cannot get funcname ["
							+ functionSqlName + "]'s sql string!!!");

		return accessDatabase(sql, param, index, count);
	}

	/**
	 * access the database on this session
	 * @param sqlString     	the sql to be executed
	 * @param index 	start row
	 * @param count	how many rows start from index to be fetched
	 */
	public SqlResult accessDatabase(String sqlString, int index, int count)
			throws FuncSqlException, SQLException, IOException
	{
		return accessDatabase(new ParamSql(sqlString), new Hashtable(), index, count);
	}

	/**
	 * access the database on this session, get the whole result back
	 * @param funcname the function name
	 * @param bean 	the bean holding the parameters of the sql
	 */
	public SqlResult accessDatabase(String funcname, Object bean)
			throws IOException, SQLException, FuncSqlException
	{
		return accessDatabase(funcname, bean, 0, -1);
	}

	/**
	 * access the database on this session
	 * @param functionSqlName the function name
	 * @param bean 	the bean holding the parameters of the sql
	 * @param index 	start row
	 * @param count	how many rows start from index to be fetched
	 */
	public SqlResult accessDatabase(String functionSqlName, Object bean, int index, int count)
			throws IOException, SQLException, FuncSqlException
	{
		Hashtable params = new Hashtable();
		params.put(Session.BEAN, bean);
		return accessDatabase(functionSqlName, params, index, count);
	}

	/**
	 * get the sql corresponding to the function name
	 * @param funcName sql name
	 * @return ParamSql
	 */
	public ParamSql getParamSql(String funcName)
	{
		ParamSqlFactory paramSqlFactory = ParamSqlFactory.getInstance();
		// A platform-specific statement takes precedence. The generic statement with the same name
		// is the fallback.
		ParamSql sql = paramSqlFactory.getParamSql(funcName, this.getOwner().getPlatform());
		if (sql == null)
		{
			sql = paramSqlFactory.getParamSql(funcName);
		}

		return sql;
	}

	/**
	 * start a transaction, like commit or rollback, on a definite connection
	 */
	public void startTransaction() throws SQLException
	{
		// check whether db support transaction
		if (!owner.isTransactionSupport())
			throw new SQLException("Can't start Transaction, Database dose not support!");
		//get connection
		Connection conn = getConnection();
		// set autocommit to false
		conn.setAutoCommit(false);
		// This flag makes accessDatabase keep the connection instead of releasing it after each
		// call.
		transactionStarted = true;
	}

	/**
	 * commit a transaction, on a connection
	 */
	public void commitTransaction() throws SQLException
	{
		try
		{
			if (isValidTransaction())
			{
				connection.commit();
			}
		}
		finally
		{
			// The connection is released even when commit throws, and the transaction ends. With
			// auto-commit on, nothing is committed and only the release happens.
			transactionStarted = false;
			releaseConnection();
		}
	}

	/**
	 * rollback a transaction, on a connection
	 */
	public void rollbackTransaction() throws SQLException
	{
		try
		{
			if (isValidTransaction())
			{
				connection.rollback();
			}
		}
		finally
		{
			transactionStarted = false;
			releaseConnection();
		}
	}

	/**
	 * check whether the current connection holds a transaction that can be committed or rolled back
	 * @return true if the connection is open and not in auto-commit mode
	 */
	private boolean isValidTransaction() throws SQLException
	{
		if (!owner.isTransactionSupport())
		{
			throw new SQLException(
					"Can't commit or rollback Transaction, Database dose not support!");
		}
		Connection connection = getConnection();
		// With auto-commit on there is nothing to commit or roll back, so false is returned
		// without an error.
		if (connection == null || connection.isClosed() || connection.getAutoCommit())
			return false;
		return true;
	}

	/**
	 * close Session
	 * @throws SQLException
	 */
	public void close() throws SQLException
	{
		// The flag is set before the release, so the session counts as closed even if the release
		// throws.
		isClosed = true;
		releaseConnection();
	}

	public GeneralDB getOwner()
	{
		return owner;
	}
}
