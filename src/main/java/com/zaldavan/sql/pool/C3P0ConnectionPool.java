/*
 * Wraps a C3P0 pooled DataSource behind the ConnectionPool interface, configured from one
 * Properties object. The constructor loads the JDBC driver class, copies the c3p0.* size and
 * timing settings into a PoolConfig, and builds a pooled DataSource over an unpooled one made from
 * db.url, db.username and db.password. getConnection borrows from that pool and, if db.isolation
 * was given, applies that isolation level to each connection it hands out. free closes the
 * borrowed connection, and close destroys the whole pool.
 */
package com.zaldavan.sql.pool;

import com.zaldavan.log.Logger;
import com.zaldavan.sql.ConnectionPool;
import com.zaldavan.sql.util.PropertiesHelper;
import com.mchange.v2.c3p0.DataSources;
import com.mchange.v2.c3p0.PoolConfig;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

/**
 * <p>This class is a JDBC ConnectionPool using C3P0 connection pool system
 * 
 */
public class C3P0ConnectionPool implements ConnectionPool {
    /**
     * Property keys read by the constructor; each maps one-to-one onto a PoolConfig setter.
     */
    public static final String C3P0_ACQUIRE_INCREMENT = "c3p0.acquire_increment";
    public static final String C3P0_IDLE_TEST_PERIOD = "c3p0.idle_test_period";
    public static final String C3P0_MAX_SIZE = "c3p0.max_size";
    public static final String C3P0_MAX_STATEMENTS = "c3p0.max_statements";
    public static final String C3P0_MIN_SIZE = "c3p0.min_size";
    public static final String C3P0_TIMEOUT = "c3p0.timeout";

    Logger log = Logger.getLogger(C3P0ConnectionPool.class);

    /**
     * Built once in the constructor and used by getConnection and close.
     */
    private DataSource ds;
    /**
     * Null when db.isolation is absent, which leaves each connection's isolation level as the pool
     * supplies it.
     */
    private Integer isolation;

    /**
     * A missing db.driver only logs a warning and relies on a driver already being registered,
     * while a named but unloadable driver fails with SQLException.
     */
    public C3P0ConnectionPool(Properties props) throws IOException, SQLException {
        // get connection properties
        String jdbcDriverClass = props.getProperty("db.driver");
        String jdbcUrl = props.getProperty("db.url");
        log.info("C3P0 using driver: " + jdbcDriverClass + " at URL: " + jdbcUrl);
        String jdbcUser = props.getProperty("db.username");
        String jdbcPassword = props.getProperty("db.password");

        //Register driver
        if (jdbcDriverClass == null) log.warn("No JDBC Driver class was specified by property db.driver");
        else {
            try {
                Class.forName(jdbcDriverClass);
            } catch (ClassNotFoundException cnfe) {
                String msg = "JDBC Driver class not found: " + jdbcDriverClass;
                log.fatal(msg);
                throw new SQLException(msg);
            }
        }

        // Each setting is read through PropertiesHelper with the value passed as its third
        // argument as a fallback: min 1, max 100, idle timeout 0, statement cache 0, acquire
        // increment 1, idle test period 0.
        try {
            // read connection configuration items
            int minPoolSize = PropertiesHelper.getInt(props, C3P0_MIN_SIZE, 1);
            int maxPoolSize = PropertiesHelper.getInt(props, C3P0_MAX_SIZE, 100);
            int maxIdleTime = PropertiesHelper.getInt(props, C3P0_TIMEOUT, 0);
            int maxStatements = PropertiesHelper.getInt(props, C3P0_MAX_STATEMENTS, 0);
            int acquireIncrement = PropertiesHelper.getInt(props, C3P0_ACQUIRE_INCREMENT, 1);
            int idleTestPeriod = PropertiesHelper.getInt(props, C3P0_IDLE_TEST_PERIOD, 0);

            // create connection pool
            PoolConfig pcfg = new PoolConfig();
            // The initial size equals the minimum, so with the fallback of 1 the pool starts with
            // one connection.
            pcfg.setInitialPoolSize(minPoolSize);
            pcfg.setMinPoolSize(minPoolSize);
            pcfg.setMaxPoolSize(maxPoolSize);
            pcfg.setAcquireIncrement(acquireIncrement);
            pcfg.setMaxIdleTime(maxIdleTime);
            pcfg.setMaxStatements(maxStatements);
            pcfg.setIdleConnectionTestPeriod(idleTestPeriod);
            DataSource unpooled = DataSources.unpooledDataSource(jdbcUrl, jdbcUser, jdbcPassword);
            ds = DataSources.pooledDataSource(unpooled, pcfg);
        } catch (Exception e) {
            // Any failure while configuring or creating the pool is turned into an SQLException
            // that carries only the cause's message.
            log.fatal("could not instantiate C3P0 connection pool, because of: " + e.getMessage());
            throw new SQLException("Could not instantiate C3P0 connection pool, because of: " + e.getMessage());
        }

        //set isolation
        String isolationProp = props.getProperty("db.isolation");
        if (isolationProp == null) isolation = null;
        else {
            // The value must be a decimal integer, such as the java.sql.Connection constant for
            // the level wanted; a non-numeric value throws NumberFormatException out of the
            // constructor.
            isolation = new Integer(isolationProp);
            log.info("JDBC isolation level: " + isolation.intValue());
        }
    }

    public Connection getConnection() throws SQLException {
        Connection c = ds.getConnection();
        try {
            // The level is set again on every checkout because a pooled connection may come back
            // with whatever level an earlier user left.
            if (isolation != null) c.setTransactionIsolation(isolation.intValue());
        } catch (SQLException e) {
            // the connection goes back to the pool
            c.close();
            throw e;
        }
        return c;
    }

    /**
     * Closing a connection obtained from the pooled DataSource hands it back to the pool rather
     * than dropping the physical link.
     */
    public void free(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            log.warn("Could not close C3P0 connection, because of " + e.getMessage());
        }
    }

    /**
     * Failures are logged and swallowed, so close never throws.
     */
    public void close() {
        try {
            DataSources.destroy(ds);
        } catch (SQLException sqle) {
            log.warn("Could not destroy C3P0 connection pool, because of " + sqle.getMessage());
        }
    }
}
