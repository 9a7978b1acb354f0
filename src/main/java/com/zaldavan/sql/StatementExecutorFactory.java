/*
 * Chooses the StatementExecutor subclass for a ParamSql from its statement type and attaches the
 * session to it. Select-for-update statements get an executor picked by the connection pool of the
 * session's owning GeneralDB; procedure calls and all other types get fixed executors.
 */
package com.zaldavan.sql;

import com.zaldavan.sql.executor.NormalStmtExecutor;
import com.zaldavan.sql.executor.Oracle9iSelectForUpdateStmtExecutor;
import com.zaldavan.sql.executor.OracleThinSelectForUpdateStmtExecutor;
import com.zaldavan.sql.executor.SelectForUpdateStmtExecutor;
import com.zaldavan.sql.executor.SqlProcedureStmtExecutor;

/**
 * 名称: StatementExecutorFactory
 * 功能: 根据不同的sql语句类型返回相应的StatementExecutor
 */

public class StatementExecutorFactory
{
	public static StatementExecutor getStatementExecutor(Session session, ParamSql sql)
	{
		StatementExecutor executor = null;
		switch (sql.getType())
		{
			case SqlType.SQL_SELECT_FOR_UPDATE :
				executor = getSelectForUpdateExecutor(session);
				break;
			case SqlType.SQL_PROCEDURE :
				executor = new SqlProcedureStmtExecutor();
				break;
			default :
				executor = new NormalStmtExecutor();
				break;
		}
		executor.setSession(session);
		return executor;
	}
	
	/**
	 * Checks the owner's pool name for Oracle thin first, then Oracle 9i, else the generic
	 * executor, which is also used when the session has no owner. If a lookup throws, the trace is
	 * printed and null is returned.
	 */
	private static StatementExecutor getSelectForUpdateExecutor(Session session) {
		StatementExecutor executor = null;
		try {
			//获取session中的GeneralDB对象
			GeneralDB gdb = session.getOwner();
			// 如果不为空，则根据连接池名判断数据库的类型，从而执行相应的查询对象
			if (null!=gdb) {
				if (ConnectionPoolFactory.isOracleThinConnectionPool(
						gdb.getName())) {
					// oracle jdbc thin for update executor
					executor = new OracleThinSelectForUpdateStmtExecutor();
				} else if(ConnectionPoolFactory.isOracle9iConnectionPool(
						gdb.getName())) {
					executor = new Oracle9iSelectForUpdateStmtExecutor();
				} else {
					executor = new SelectForUpdateStmtExecutor();
				}
			} else { // 如果为空，则使用默认对象
				executor = new SelectForUpdateStmtExecutor();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return executor;
	}
}
