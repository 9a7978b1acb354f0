/*
 * Looks up a DataSource by JNDI name once, at construction, and serves connections from it. The
 * constructor checks and normalises the properties, then init builds an InitialContext from the
 * optional factory and provider URL, resolves the name, and closes the context. getConnection
 * passes db.username and db.password only when a user name was configured. Connection pooling is
 * left to the DataSource found in the naming service.
 */
package com.zaldavan.sql.pool;

import com.zaldavan.sql.ConnectionPool;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * An implementation of ConnectionPool interface provides a convienence method
 * to acquire a Connection Pool
 * 
 */
public class DataSourceConnectionPool implements ConnectionPool {
    private String factory;
    private String url;
    private String sourceName;
    private String userName = null;
    private String password = null;

    private DataSource source = null;

    /**
     * The locals shadow the fields of the same name; init copies them into the fields.
     */
    public DataSourceConnectionPool(Properties p) throws IOException, SQLException {
        String factory = p.getProperty("jndi.factory");
        String url = p.getProperty("jndi.provider");
        String sourceName = p.getProperty("datasource.name");
        // A blank provider URL or factory becomes null so that init leaves the matching JNDI
        // environment entry unset.
        if (url == null || url.trim().length() == 0) url = null;
        if (factory == null || factory.trim().length() == 0) factory = null;
        // Only datasource.name is required; without it the constructor throws IOException.
        if (sourceName == null || sourceName.length() <= 0) {
            throw new IOException("Configure file format error. Need property [datasource.name].");
        }
        userName = p.getProperty("db.username");
        password = p.getProperty("db.password");
        // A blank user name becomes null, which makes getConnection use the no-argument form; the
        // password is kept as given, untrimmed.
        if (userName == null || userName.trim().length() <= 0) {
            userName = null;
        } else {
            userName = userName.trim();
        }
        init(factory, url, sourceName);
    }

    private void init(String factory, String url, String sourceName) throws IOException, SQLException {
        this.factory = factory;
        this.url = url;
        this.sourceName = sourceName;
        Context ctx = null;
        // Holds at most the two standard JNDI keys; when neither was configured, the no-argument
        // InitialContext is used so the platform's default environment applies.
        Hashtable ht = new Hashtable(2);
        if (this.factory != null) ht.put("java.naming.factory.initial", this.factory);
        if (this.url != null) ht.put("java.naming.provider.url", this.url);
        try {
            if (ht.isEmpty()) ctx = new InitialContext();
            else ctx = new InitialContext(ht);
            this.source = (DataSource) ctx.lookup(sourceName);
        } catch (Throwable t) {
            // Every failure, including non-SQL errors, is reported as SQLException with the
            // cause's class name and message.
            throw new SQLException("can't get DataSource: " + 
                                   t.getClass().getName() + "[" + 
                                   t.getMessage() + "]");
        } finally {
            // the DataSource stays usable once the naming context is closed
            try { if (ctx != null) ctx.close(); } catch (Throwable t) {}
        }
    }

    public Connection getConnection() throws SQLException {
        // The stored password goes with the user name even when it is null.
        if (this.userName == null) return this.source.getConnection();
        else return this.source.getConnection(this.userName, this.password);
    }

    public void free(Connection conn) {
        try {
            conn.close();
        } catch (Throwable t) {
            t.printStackTrace(System.err);
        }
    }

    /**
     * Only drops the reference; connections already handed out are left to their users.
     */
    public void close() {
        this.source = null;
    }

    /**
     * The password is left out of the text.
     */
    public String toString() {
        return "DataSourceConnectionPool(factory: " + 
            this.factory + ", URL: " + this.url + ", DataSource: " + 
            this.sourceName + 
            (this.userName == null ? "" : ", userName:" + userName) + ")";
    }

    protected void finalize() throws Throwable {
        close();
    }
}
