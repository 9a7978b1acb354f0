/*
 * Runs a stored-procedure call and turns its outcome into a SqlResult. buildPreparedStatement
 * prepares the CallableStatement. It registers the return value, if declared, at position 1, then
 * binds or registers each normal parameter in order. executePreparedStatement must receive that
 * same statement, because it casts it to CallableStatement and reads the outputs back by the same
 * position numbering. If the call yields a result set, that set is converted; otherwise the return
 * value and parameters become one row whose columns are named after the parameters, with LOB and
 * cursor outputs read into memory by wrapperData.
 */
package com.zaldavan.sql.executor;

import com.zaldavan.sql.FuncSqlException;
import com.zaldavan.sql.GeneralDB;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.ParameterList;
import com.zaldavan.sql.SQLError;
import com.zaldavan.sql.SqlDataProcessor;
import com.zaldavan.sql.SqlResult;
import com.zaldavan.sql.SqlResultFactory;
import com.zaldavan.sql.StatementExecutor;
import com.zaldavan.sql.impl.DefaultSqlResult;

import java.io.IOException;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * 执行sql中的存储过程,
 */
public class SqlProcedureStmtExecutor extends StatementExecutor {
	
	public SqlProcedureStmtExecutor(Connection connection, ParamSql paramSql, ParameterList parameterlist) {
		super(connection, paramSql, parameterlist);
	}
	public SqlProcedureStmtExecutor() {
		
	}
	protected SqlResult executePreparedStatement(PreparedStatement pstm) throws SQLException, FuncSqlException,IOException {
		SqlResult result = null;
		boolean hasResultSet = false;
		// The previous auto-commit mode is saved so it can be put back after the call, whether it
		// succeeds or fails. Auto-commit is forced on while the procedure runs.
		boolean oldAutoCommit= connection.getAutoCommit();
		connection.setAutoCommit(true);
		
		try {
			CallableStatement st = (CallableStatement)pstm;
			// execute() returns true only when the first outcome is a result set; calls that only
			// produce output parameters or update counts take the single-row branch.
			hasResultSet = st.execute();

			if (hasResultSet == false) {
				Object[] row = null;
				ArrayList data = new ArrayList();

				//存储过程返回结果处理
				//有返回值
				ParamSql.NormalParam returnParam = paramSql.getReturnParam();

				// This returns every normal parameter, IN ones included, so each one gets a column
				// of its own.
				ParamSql.NormalParam[] outParams = getOutParams(paramSql);
				//注意，out为一行的记录
				int rowCount = 1;
				// Both counts are fixed at 1 because the outputs always form exactly one row.
				int effectedCount = 1;	//需要补充(set count)
				// Example: a return value plus three normal parameters gives size 4, with the
				// columns named after the return value and then the parameters in order.
				int size = (returnParam == null) ? 0 : 1;
				size += outParams.length;

				String[] colsName = new String[size];

				int fieldIndex = 0;
				if (returnParam != null)
					colsName[fieldIndex++] = returnParam.getParamName();
				for (int i = 0; i < outParams.length;i++)
					colsName[fieldIndex++] = outParams[i].getParamName();

				row = new Object[size];
				// Reading restarts at JDBC position 1, the slot the return value was registered at
				// in buildPreparedStatement.
				fieldIndex = 1;

				if (returnParam != null) {//是否有返回值
					row[fieldIndex - 1] = wrapperData(st.getObject(fieldIndex));
					fieldIndex++;
				}
				for (int i = 0; i < outParams.length; i++) {
					// IN parameters are not read back and leave null in their column, but
					// fieldIndex still advances so later outputs keep their positions.
					if (outParams[i].getKind() == ParamSql.NormalParam.KIND_INOUT
						|| outParams[i].getKind() == ParamSql.NormalParam.KIND_OUT)
					{
						row[fieldIndex - 1] = wrapperData(st.getObject(fieldIndex));
					}
					fieldIndex++;
				}
				data.add(row);
			
				result = new DefaultSqlResult(data, colsName, rowCount, size,effectedCount);
			} else {//有结果集
			
				ResultSet rs = st.getResultSet();
				// Uses this executor's index and count to choose which rows to copy; the set is
				// closed once copied.
				result = SqlResultFactory.getSqlResult(rs, this.index,this.count, null);
				rs.close();
			}

		} finally {
			// Restores the caller's auto-commit mode even when execute or reading the outputs
			// throws.
			connection.setAutoCommit(oldAutoCommit);
		}
		return result;
	}

	/**
	 * Copies the Vector of normal parameters into an array in the same order, with no filtering by
	 * kind.
	 */
	private ParamSql.NormalParam[] getOutParams(ParamSql paramSql) {
		Vector nps = paramSql.getNormalParams();
		ParamSql.NormalParam[] params = new ParamSql.NormalParam[nps.size()];
		for (int i= 0;i < nps.size();i++){
			ParamSql.NormalParam p =(ParamSql.NormalParam) nps.elementAt(i);
			params[i] = p;
		}
		return params;
	}
	protected PreparedStatement buildPreparedStatement() throws FuncSqlException, IOException, SQLException {
		
		// Fails before preparing anything if the driver reports no stored-procedure support.
		if (!connection.getMetaData().supportsStoredProcedures()) {
			throw new SQLException("Stored procedure NOT support by this database.!");
		}
		
		String sqlString = assembledSqlString;
		CallableStatement st = connection.prepareCall(sqlString,ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
		int index = 1;

		
		ParamSql.NormalParam returnParam = paramSql.getReturnParam();

		if (returnParam != null) {
			// A declared return value takes placeholder 1, so the normal parameters start at 2.
			st.registerOutParameter(index++, returnParam.getType());
		}

		Vector paramInfos = paramSql.getNormalParams();
		for (int i = 0; i < paramInfos.size(); i++) {
			ParamSql.NormalParam p = (ParamSql.NormalParam) paramInfos.elementAt(i);

			// A kind other than IN, OUT or INOUT is neither bound nor registered, but it still uses up
			// a placeholder position.
			switch (p.getKind()) {
			case ParamSql.NormalParam.KIND_IN:
				// Values are looked up in the parameter list by the parameter's name.
				st.setObject(index, paramList.get(p.getParamName()));
				break;
			case ParamSql.NormalParam.KIND_OUT:
				st.registerOutParameter(index, p.getType());
				break;
			case ParamSql.NormalParam.KIND_INOUT:
				st.setObject(index, paramList.get(p.getParamName()));
				st.registerOutParameter(index, p.getType());
				break;
			}
			index++;
		}
		return st;
	}
	
	/**
	 * 处理存储过程返回的特殊类型数据:Blob,Clob,ResultSet等,将其直接转换并读进内存
	 */
	public static Object wrapperData(Object obj) {
		
		// Only Blob, Clob and ResultSet values are converted; any other value, null included, is
		// returned as it came. LOBs go through the default processor with no column name.
		boolean isContentNull = obj==null;
		SqlDataProcessor processor=GeneralDB.DEFAULT_PROCESSOR;
		Object retObj = obj;
		
		try {
			if(obj instanceof Blob){
				Blob blob = (Blob)obj;
				retObj = processor.processBlob(blob,null,isContentNull);
			}
			else if(obj instanceof Clob){
				Clob clob = (Clob)obj;
				retObj = processor.processClob(clob,null,isContentNull);
			}
			
			// Not chained to the LOB tests, but an object is only ever one of these kinds; -1 is
			// passed for both index and count.
			if(obj instanceof ResultSet){
				retObj = SqlResultFactory.getSqlResult((ResultSet)obj, -1,-1, null);
			}
		} catch (Throwable e) {
			// Any failure while reading is printed and rethrown as an SQLError that names the
			// value's class.
			e.printStackTrace();
			// the raw object is not handed on as if it had been read
			throw new SQLError("Can't read the returned " + obj.getClass().getName() + ": " + e, e);
		}
		return retObj;
	}
}
