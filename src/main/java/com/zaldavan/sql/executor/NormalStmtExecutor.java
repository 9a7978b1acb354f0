/*
 * Runs one assembled SQL statement over JDBC and wraps the outcome in a SqlResult.
 * buildPreparedStatement prepares the statement and binds the parameters, first rewriting the SQL
 * through the database's Dialect when usingLimit holds. executePreparedStatement then runs the
 * statement according to its SQL type. For a paged SELECT, the rows are capped either by the
 * rewritten SQL or by setMaxRows. getEffectedRowCount then runs a separate count(*) query so the
 * result still reports the total number of rows.
 */
package com.zaldavan.sql.executor;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.ConfigurationManager;
import com.zaldavan.sql.FuncSqlException;
import com.zaldavan.sql.LoggerLevel;
import com.zaldavan.sql.ParamSql;
import com.zaldavan.sql.ParameterList;
import com.zaldavan.sql.SqlResult;
import com.zaldavan.sql.SqlResultFactory;
import com.zaldavan.sql.SqlType;
import com.zaldavan.sql.StatementExecutor;
import com.zaldavan.sql.dialect.Dialect;
import com.zaldavan.sql.impl.DefaultSqlResult;
import com.zaldavan.sql.util.SqlUtillity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NormalStmtExecutor extends StatementExecutor {

    Logger logger = Logger.getLogger(NormalStmtExecutor.class);

    public NormalStmtExecutor(Connection connection, ParamSql paramSql, ParameterList paramList) {
        super(connection, paramSql, paramList);
    }

    public NormalStmtExecutor() {
        super();
    }

    /**
     * Executes the prepared statement, with support for limit(offset, limit).
     * 
     * @param ps
     */
    protected SqlResult executePreparedStatement(PreparedStatement ps) throws SQLException, IOException {
        SqlResult result = null;
        ResultSet resultSet = null;
        try {
            // A SELECT runs as a query, UPDATE, DELETE and INSERT as updates, and CREATE and DROP
            // return a null result. Any other type also yields null.
            switch (this.paramSql.getType(this.assembledSqlString)) {
            case SqlType.SQL_SELECT: {
                /**
                 * 当且仅当(count > 0, paramSql.isTruncated() == true, index + count > 0)的情况下，ResultSet的
                 * maxRows为(index + count)
                 */
                boolean usingMaxRows = this.count > 0 && this.paramSql.isTruncated() && this.index + this.count > 0;
                if (usingMaxRows) {
                    ps.setMaxRows(this.index + this.count);
                }

                resultSet = ps.executeQuery();

                setFetchSize(resultSet);
                // 使用limit sql时不再考虑index参数
                result = SqlResultFactory.getSqlResult(resultSet, usingLimit() ? 0 : this.index, usingLimit() ? -1
                        : this.count, null);

                if (usingMaxRows || usingLimit()) {
                    ((DefaultSqlResult) result).setEffectedRowCount(getEffectedRowCount(result.getEffectedRowCount()));
                }
                break;
            }
            case SqlType.SQL_UPDATE:
            case SqlType.SQL_DELETE:
            case SqlType.SQL_INSERT: {
                // for update
                result = new DefaultSqlResult(ps.executeUpdate());
                break;

            }

            case SqlType.SQL_CREATE:
            case SqlType.SQL_DROP: {
                // for CREATE and DROP
                ps.executeUpdate();
                break;
            }
            }
        } finally {
            // Only the ResultSet is closed here; the statement is not.
            if (resultSet != null) {
                resultSet.close();
            }
        }

        return result;
    }

    private void setFetchSize(ResultSet resultSet) {
        if (this.paramSql.getFetchSize() > 0) {
            try {
                // The fetch size is only a driver hint, so a SQLException here is ignored and the
                // query goes on; a size of 0 or less leaves the driver default.
                resultSet.setFetchSize(this.paramSql.getFetchSize());
            } catch (SQLException sqle) {
            }
        }
    }

    /**
     * 
     * 根据执行当前sql获取返回的所有记录总数
     * 
     * @param defaultValue 如果获取记录总数的过程中产生异常，则返回defaultValue；
     */
    private int getEffectedRowCount(int defaultValue) {
        PreparedStatement ps = null;
        ResultSet result = null;
        String sqlString = this.assembledSqlString;
        try {
            // Example: select a from x becomes select count(*) as counter from ( select a from x )
            // t; the unpaged assembled SQL is wrapped, not the limit SQL.
            sqlString = "select count(*) as counter from ( " + sqlString + " ) t";
            ps = this.connection.prepareStatement(sqlString, getCount() > 0 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // The wrapped SQL keeps the original placeholders in the same order, so the same
            // parameters are bound.
            this.prepareStatement(ps, this.paramSql, this.paramList);
            result = ps.executeQuery();
            if (result.first()) {
                return result.getInt("counter");
            }
            return defaultValue;
        } catch (Exception e) {
            // Any failure in preparing, binding or running the count gives defaultValue, so the
            // main query still returns.
            return defaultValue;
        } finally {
            SqlUtillity.closeResultSet(result, false);
            SqlUtillity.closeStatement(ps, false);
        }
    }

    /**
     * 
     * Build the PreparedStatement object using Limit sql.
     */
    protected PreparedStatement buildPreparedStatement() throws FuncSqlException, IOException, SQLException {
        PreparedStatement ps = null;
        String sqlString = this.assembledSqlString;
        if (usingLimit()) {
            // The dialect gets the raw index and count and returns SQL that selects only that
            // page.
            sqlString = getDialect().getLimitString(sqlString, this.index, this.count);
            if (this.session.getOwner().getLogLevel() == LoggerLevel.LOG_SQL) {
                this.logger.debug("Using Dialect SQL : " + sqlString);
            }
        }
        // A paged statement (count > 0) asks for a scroll-insensitive cursor, and any other
        // statement for a forward-only one; both are read-only.
        ps = this.connection.prepareStatement(sqlString, getCount() > 0 ? ResultSet.TYPE_SCROLL_INSENSITIVE : ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        // A statement whose parameters fail to bind is closed here, since no caller gets it.
        try {
            this.prepareStatement(ps, this.paramSql, this.paramList);
        } catch (Throwable t) {
            ps.close();
            throw t;
        }
        return ps;

    }

    /**
     * If using limit sql.
     */
    public boolean usingLimit() {
        Dialect dialect = getDialect();
        // There is no limit SQL without a dialect for this database or when count is 0 or less;
        // index + count must also be positive.
        return dialect != null && dialect.supportsLimit() && this.count > 0 && this.index + this.count > 0;
    }

    public Dialect getDialect() {
        // The dialect is looked up by the owner database's name on every call and may be null.
        return ConfigurationManager.getDialect(this.session.getOwner().getName());
    }
}
